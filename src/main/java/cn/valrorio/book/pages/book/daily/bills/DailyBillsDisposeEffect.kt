/*
 * Cleans up when the daily bills page leaves composition: dispose first unregisters all seven
 * event listeners, then either saves a return snapshot or discards it. The choice hangs on
 * childNavigationPending, a flag shared with the page. When it is set, the live state holders and
 * list state are handed to saveReturnState under the entryBookId and entryPageType key. Otherwise
 * the stored return state for that key is cleared, and the service's filter params are reset from
 * backupParams.
 */
package cn.valrorio.book.pages.book.daily.bills

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.getBookDailyBillService
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.utils.EventUtil

/**
 * 离开日账单页时注销事件；若正跳转子页则保存返回状态，否则清除返回状态并恢复筛选参数。
 */
internal class DailyBillsDisposeEffect(
    private val billsReloadId: String,
    private val reloadId: String,
    private val refreshId: String,
    private val addId: String,
    private val updateId: String,
    private val deleteId: String,
    private val routeTransitionId: String,
    private val entryBookId: Long,
    private val entryPageType: String,
    private val backupParams: DailyFilterParams,
    private val childNavigationPending: MutableState<Boolean>,
    private val listState: LazyListState,
    private val title: MutableState<String>,
    private val pageType: MutableState<String>,
    private val billList: MutableState<List<DailyItemData>>,
    private val statisticsData: MutableState<DailyStatisticsData>,
    private val lastPage: MutableState<Boolean>,
    private val pageNum: MutableIntState
) : DisposableEffectResult {
    /**
     * Compose calls this when the owning DisposableEffect leaves composition or its keys change.
     * Listeners are removed before any state is saved or reset.
     */
    override fun dispose() {
        // Each off call pairs an event name with the id returned when that listener was
        // registered, so only this page's handler is removed.
        EventUtil.off("daily.bills.reload", billsReloadId)
        EventUtil.off("book.daily.reload", reloadId)
        EventUtil.off("book.daily.refresh", refreshId)
        EventUtil.off("book.daily.bill.add", addId)
        EventUtil.off("book.daily.bill.upt", updateId)
        EventUtil.off("book.daily.bill.del", deleteId)
        EventUtil.off("main.routeTransition.finished", routeTransitionId)
        // The flag is read here at dispose time, so it must already be set before navigation to a
        // child page.
        if (childNavigationPending.value) {
            // Receives the state holders themselves, not copies, so the values current at dispose
            // time are what get saved.
            saveReturnState(
                entryBookId,
                entryPageType,
                backupParams,
                listState,
                title,
                pageType,
                billList,
                statisticsData,
                lastPage,
                pageNum
            )
        } else {
            // Drops any earlier snapshot for this book and page type, so a later visit starts
            // fresh.
            DailyBillsReturnStateStore.clear(entryBookId, entryPageType)
            // Puts the service's shared filter params back to the copy taken on entry, so filters
            // changed on this page do not leak out.
            getBookDailyBillService().restoreParams(backupParams)
        }
    }
}
