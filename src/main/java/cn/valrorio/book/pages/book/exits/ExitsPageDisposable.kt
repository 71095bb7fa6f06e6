/*
 * Runs the exits page's teardown when its DisposableEffect is disposed. dispose first calls
 * EventUtil.off for three event names, each with its own stored id. It then either gives the list
 * position for the current book to bookExitBillService or passes callbackRecords to
 * clearPageState. Last, it resets two navigation states.
 */
package cn.valrorio.book.pages.book.exits

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.EventUtil

private class ExitsPageDisposable(
    private val exitReloadId: String,
    private val refreshExitId: String,
    private val routeTransitionId: String,
    private val listState: LazyListState,
    private val leavingForChild: MutableState<Boolean>,
    private val callbackRecords: Map<String, Pair<String, String>>,
    private val navigationPressedKey: MutableState<String>,
    private val navigationTransitionRequestId: MutableLongState
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("exit.reload", exitReloadId)
        EventUtil.off("refreshExit", refreshExitId)
        EventUtil.off("main.routeTransition.finished", routeTransitionId)
        // Keep the scroll position when leaving for a child page, otherwise drop the page state
        if (leavingForChild.value) {
            bookExitBillService.cacheListPosition(
                bookManagerService.getCurrentBookId(),
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset,
            )
        }
        if (!leavingForChild.value) {
            clearPageState(callbackRecords)
        }
        // These two resets run on every dispose, whichever branch ran above.
        navigationPressedKey.value = ""
        navigationTransitionRequestId.longValue = 0L
    }
}
