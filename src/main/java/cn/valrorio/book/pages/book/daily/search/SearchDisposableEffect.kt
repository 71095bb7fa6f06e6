/*
 * Cleanup result for a DisposableEffect. When the effect leaves, it unregisters two EventUtil
 * callbacks by id and then takes one of two paths on childNavigationPending. If the flag is set,
 * it saves the search state under returnStateKey. Otherwise it only restores backupParams through
 * bookDailyBillService. The flag must therefore be set before disposal for the state to survive a
 * navigation.
 */
package cn.valrorio.book.pages.book.daily.search

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.utils.EventUtil

private class SearchDisposableEffect(
    private val personCallbackId: String,
    private val itemCallbackId: String,
    private val backupParams: DailyFilterParams,
    private val childNavigationPending: MutableState<Boolean>,
    private val returnStateKey: String,
    private val listState: LazyListState,
    private val currentBookId: MutableState<Long?>,
    private val queryParams: MutableState<DailyFilterParams>,
    private val searchText: MutableState<String>,
    private val selectedList: MutableState<List<SearchDailySelectedTag>>,
    private val statisticsData: MutableState<DailyStatisticsData?>,
    private val billList: MutableState<List<DailyItemData>>,
    private val lastPage: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val noMoreInDate: MutableState<Boolean>,
) : DisposableEffectResult {
    /**
     * Runs once, when the effect's keys change or the effect leaves composition.
     */
    override fun dispose() {
        // Both callbacks are unregistered on either branch, before any state is saved or restored.
        EventUtil.off(personCallbackId)
        EventUtil.off(itemCallbackId)
        // Keep the search state when leaving for a child page, otherwise restore the original filter
        if (childNavigationPending.value) {
            // Passes the same holders that ItemClickAction gives openBillDetail, plus backupParams
            // and the list position in listState.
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
                noMoreInDate = noMoreInDate
            )
        } else {
            // Only the backed-up filter is handed back here. The holders' current contents such as
            // billList and pageNum are not saved on this path.
            bookDailyBillService.restoreSearchParams(backupParams)
        }
    }
}
