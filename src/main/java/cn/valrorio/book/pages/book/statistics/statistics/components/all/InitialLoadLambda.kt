/*
 * Performs the one-time first load of the all-bills statistics panel. It picks a book id, hands it
 * to bookAllBillService, syncs the query params, fetches the member role off the main thread, and
 * then loads the first page in NORMAL mode. The initialLoaded flag gates this work, so later
 * invocations do nothing once it is true. Inactive panels are skipped entirely.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.book.services.bookAllBillService
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InitialLoadLambda(
    private val active: Boolean,
    private val cacheBookId: Long,
    private val initialLoaded: MutableState<Boolean>,
    private val param: MutableState<AllQueryParams>,
    private val memberRole: MutableState<String>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<AllCondition>,
    private val summaryData: MutableState<StatStatisticsSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // initialLoaded is set to true only after loadFirstPage returns, so a call that fails
        // partway leaves it false and the next invocation tries again.
        if (!active || initialLoaded.value) return
        // Fall back to the service's current book when no cached id is set
        val bookId = cacheBookId.takeIf { it > 0 } ?: bookService.bookId
        bookAllBillService.setCurrentBookId(bookId)
        cashbookStatisticsAllPanelSyncParam(param)
        // The role lookup runs on Dispatchers.IO, and its result is written to memberRole after
        // the coroutine resumes.
        memberRole.value = withContext(Dispatchers.IO) {
            BookRoleFetcher(bookId).invoke()
        }
        loadFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, param, condition, summaryData, billList, lastPage, LoadMode.NORMAL)
        initialLoaded.value = true
    }
}
