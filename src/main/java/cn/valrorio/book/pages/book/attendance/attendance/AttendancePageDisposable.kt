/*
 * Tears down the attendance page when Compose disposes the effect that returns this object. It
 * unsubscribes four event channels by the ids saved when they were registered, runs the
 * book-listener cancel callback, and then starts leavePage with the shared visit counter.
 */
package cn.valrorio.book.pages.book.attendance.attendance

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AttendancePageDisposable(
    private val tabSubscriptionId: String,
    private val booksSubscriptionId: String,
    private val bookChangedSubscriptionId: String,
    private val refreshSubscriptionId: String,
    private val cancelBookListener: () -> Unit,
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val pageVisitId: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("attendance-tab", tabSubscriptionId)
        EventUtil.off("attendance-books", booksSubscriptionId)
        EventUtil.off("attendance-book-changed", bookChangedSubscriptionId)
        EventUtil.off("refreshAttendance", refreshSubscriptionId)
        cancelBookListener()
        // leavePage suspends and dispose cannot, so it is launched on the scope; if that scope is
        // already cancelled, leavePage never runs.
        scope.launch { leavePage(logger, pageVisitId) }
    }
}
