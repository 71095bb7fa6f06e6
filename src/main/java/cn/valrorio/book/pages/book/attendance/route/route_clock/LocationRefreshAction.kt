/*
 * Captures the location-related states, scope, logger and map controller so that a location
 * refresh can start with one suspend call that hands them to getLocation.
 */
package cn.valrorio.book.pages.book.attendance.route.route_clock

import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

internal class LocationRefreshAction(
    private val logger: Logger,
    private val lonlatDelegate: MutableState<List<Double>>,
    private val locationDelegate: MutableState<RouteClockLocation>,
    private val mapReadyDelegate: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val overTokenDelegate: MutableState<Int>,
    private val mapController: TiandiMapController,
) {
    /**
     * Every call sets showLoading to false and overrideSearch to true; the other arguments are the
     * captured holders, passed on unchanged.
     */
    suspend operator fun invoke() {
        getLocation(
            logger = logger,
            lonlatDelegate = lonlatDelegate,
            locationDelegate = locationDelegate,
            mapReadyDelegate = mapReadyDelegate,
            scope = scope,
            overTokenDelegate = overTokenDelegate,
            mapController = mapController,
            showLoading = false,
            overrideSearch = true,
        )
    }
}
