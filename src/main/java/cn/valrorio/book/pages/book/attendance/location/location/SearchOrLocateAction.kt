/*
 * Wraps the keyword, current location and result list so a coroutine can run searchOrLocate by
 * simply calling the object.
 */
package cn.valrorio.book.pages.book.attendance.location.location

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

internal class SearchOrLocateAction(
    private val logger: Logger,
    private val keyword: MutableState<String>,
    private val myLocation: MutableState<MapLocationInfo>,
    private val list: MutableState<List<LocationListItem>>
) {
    /**
     * This suspends, so it must be called from a coroutine.
     */
    suspend operator fun invoke() {
        searchOrLocate(
            logger = logger,
            keyword = keyword,
            myLocation = myLocation,
            list = list
        )
    }
}
