/*
 * Bundles the route clock page's shared Compose states, map controller, coroutine scope and logger
 * so that page setup can start with one suspend call, which passes every captured value unchanged
 * to initPage.
 */
package cn.valrorio.book.pages.book.attendance.route.route_clock

import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

internal class InitPageAction(
    private val logger: Logger,
    private val tiandituKeyDelegate: MutableState<String>,
    private val currentBookDelegate: MutableState<Book>,
    private val attendanceSettingDelegate: MutableState<RouteClockAttendanceSetting>,
    private val lonlatDelegate: MutableState<List<Double>>,
    private val locationDelegate: MutableState<RouteClockLocation>,
    private val mapReadyDelegate: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val overTokenDelegate: MutableState<Int>,
    private val mapController: TiandiMapController,
) {
    /**
     * Only the MutableState holders are captured, not their values, so each call passes the same
     * live holders that other code on the page also writes to.
     */
    suspend operator fun invoke() {
        initPage(
            logger = logger,
            tiandituKeyDelegate = tiandituKeyDelegate,
            currentBookDelegate = currentBookDelegate,
            attendanceSettingDelegate = attendanceSettingDelegate,
            lonlatDelegate = lonlatDelegate,
            locationDelegate = locationDelegate,
            mapReadyDelegate = mapReadyDelegate,
            scope = scope,
            overTokenDelegate = overTokenDelegate,
            mapController = mapController,
        )
    }
}
