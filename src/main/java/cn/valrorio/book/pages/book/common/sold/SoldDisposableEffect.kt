/*
 * Undoes the sold screen's registrations when its DisposableEffect leaves composition. It runs the
 * book-change stop callback, removes six EventUtil listeners on book.sold.* events, and reports
 * the date picker as hidden. Each event name must stay paired with its own id, because a swapped
 * pair would leave a listener attached.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil

internal class SoldDisposableEffect(
    private val stopBookChange: () -> Unit,
    private val reloadId: String,
    private val refreshId: String,
    private val billRefreshId: String,
    private val addId: String,
    private val updateId: String,
    private val deleteId: String,
    private val latestOnDatePickerVisibleChange: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    /**
     * Unregisters the event listeners by the ids used at registration, then reports the date
     * picker as hidden through the latest callback.
     */
    override fun dispose() {
        // The stop callback runs first, before any event listener is removed.
        stopBookChange()
        EventUtil.off("book.sold.reload", reloadId)
        EventUtil.off("book.sold.refresh", refreshId)
        EventUtil.off("book.sold.bill.refresh", billRefreshId)
        EventUtil.off("book.sold.bill.add", addId)
        EventUtil.off("book.sold.bill.upt", updateId)
        EventUtil.off("book.sold.bill.del", deleteId)
        // The callback is read through value at dispose time, so the most recent lambda handed to
        // the screen is the one that receives false.
        latestOnDatePickerVisibleChange.value.invoke(false)
    }
}
