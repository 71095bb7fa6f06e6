/*
 * Cleans up the daily bills details page when its Compose DisposableEffect leaves composition. It
 * detaches the page's event listeners and asks the home screen to refresh. It then takes one of
 * two paths, chosen by childNavigationPending: it either saves the page state under
 * returnStateKey, or puts backupParams back into bookDailyBillService. All values are read from
 * the state holders at the moment dispose runs, not when the object was built.
 */
package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.models.DailyPersonFilterRef
import cn.valrorio.common.utils.EventUtil

private class CashbookDailyDisposer(
    private val personCallbackId: String,
    private val payTypeCallbackId: String,
    private val itemCallbackId: String,
    private val billsReloadId: String,
    private val backupParams: DailyFilterParams,
    private val childNavigationPending: MutableState<Boolean>,
    private val returnStateKey: String,
    private val listState: LazyListState,
    private val currentBookId: MutableState<String>,
    private val queryParams: MutableState<DailyFilterParams>,
    private val searchText: MutableState<String>,
    private val selectedList: MutableState<List<DailyPersonFilterRef>>,
    private val statisticsData: MutableState<DailyStatisticsData?>,
    private val billList: MutableState<List<DailyItemData>>,
    private val lastPage: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val noMoreInDate: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(personCallbackId)
        EventUtil.off(payTypeCallbackId)
        EventUtil.off(itemCallbackId)
        // The reload listener is removed by event name plus id, while the three callbacks above
        // are removed by id alone.
        EventUtil.off("daily.bills.reload", billsReloadId)
        // This refresh event fires on every disposal, before the branch below, with an empty
        // payload.
        EventUtil.fire("mainGoHomeRefresh", emptyMap())
        // Leaving for a child screen keeps the page state; otherwise the original filters are restored.
        if (childNavigationPending.value) {
            // Passes every holder the page uses (list scroll, book id, query, search text,
            // selection, statistics, loaded bills and paging flags) so all of them can be brought
            // back under returnStateKey.
            saveReturnState(
                returnStateKey = returnStateKey,
                backupParams = backupParams,
                listState = listState,
                currentBookId = currentBookId,
                queryParams = queryParams,
                searchText = searchText,
                selectedList = selectedList,
                statisticsData = statisticsData,
                billList = billList,
                lastPage = lastPage,
                pageNum = pageNum,
                noMoreInDate = noMoreInDate,
            )
            // Returning here skips the restore below, so backupParams is not applied while a child
            // screen is pending.
            return
        }
        // Reached only when no child navigation is pending.
        restoreDetailsParams(bookDailyBillService, backupParams)
    }
}
