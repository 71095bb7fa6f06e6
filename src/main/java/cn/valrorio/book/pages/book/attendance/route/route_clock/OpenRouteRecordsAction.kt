/*
 * Captures the manager flag, image list, remarks, return-state key and navigate callback holder so
 * that the route records screen opens with one plain call to openRouteRecords.
 */
package cn.valrorio.book.pages.book.attendance.route.route_clock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

internal class OpenRouteRecordsAction(
    private val isManagerDelegate: MutableState<Boolean>,
    private val imgListDelegate: MutableState<List<String>>,
    private val remarksDelegate: MutableState<String>,
    private val returnStateKey: String,
    private val latestOnNavigateDelegate: State<(String, Map<String, Any>) -> Unit>,
    private val logger: Logger,
) {
    /**
     * This call does not suspend; the navigate callback is held as a State, so the lambda that is
     * current at call time is the one passed on.
     */
    operator fun invoke() {
        openRouteRecords(
            isManagerDelegate = isManagerDelegate,
            imgListDelegate = imgListDelegate,
            remarksDelegate = remarksDelegate,
            returnStateKey = returnStateKey,
            latestOnNavigateDelegate = latestOnNavigateDelegate,
            logger = logger,
        )
    }
}
