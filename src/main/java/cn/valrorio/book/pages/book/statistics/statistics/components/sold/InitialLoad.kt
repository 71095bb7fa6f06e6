/*
 * Runs the first load of the sold-statistics panel in one suspend call. In order, it picks the
 * book id and writes it to bookStatisticsSoldService, then syncs the query params and resolves the
 * price target. Next it reads the member role on the IO dispatcher, loads the first page and sets
 * the loaded flag. It takes the same kinds of state as ParamReload and RefreshLoad, and all three
 * hand them to loadFirstPage.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.bookStatisticsSoldService
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * InitialLoad — 首次拉取已售统计的入口。
 * 只有在面板处于激活状态且尚未加载过数据时执行：
 * 确定当前账本、同步查询参数、解析价格目标，在 IO 线程读取成员角色，
 * 然后加载首页并标记为已加载。
 */
class InitialLoad(
    private val active: Boolean,
    private val cacheBookId: Long,
    private val initialLoaded: MutableState<Boolean>,
    private val param: MutableState<SoldStatQueryParams>,
    private val priceTarget: MutableState<SoldPriceTarget>,
    private val memberRole: MutableState<String>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<SoldStatCondition>,
    private val summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Any later call after a successful load returns here, until something resets
        // initialLoaded.
        if (!active || initialLoaded.isInitialLoaded) return
        // 缓存的账本 id 无效时回退到当前账本
        val bookId = if (cacheBookId > 0) cacheBookId else bookService.bookId
        // The book id is written to the service before the params are synced or any page is
        // loaded, so those later steps already have it in place.
        bookStatisticsSoldService.currentBookId = bookId
        param.syncParam()
        val requestSnapshot = param.currentParams()
        param.resolvePriceTarget(priceTarget, requestSnapshot)
        // withContext suspends until the lookup finishes, so memberRole is set before the first
        // page request starts.
        val role = withContext(Dispatchers.IO) {
            MemberRoleLookup(bookId).invoke()
        }
        memberRole.setMemberRole(role)
        loadFirstPage(
            dataSource = smoothList,
            isLoadingState = loading,
            isPendingState = loadingMore,
            isRefreshingState = refreshing,
            pageNumState = pageNum,
            queryParamState = param,
            conditionState = condition,
            summaryState = summaryData,
            billsState = billList,
            isLastPageState = lastPage,
            mode = LoadMode.NORMAL
        )
        // The flag is set only after loadFirstPage returns normally. If any earlier step throws,
        // it stays false and the next invoke runs the whole sequence again.
        initialLoaded.setInitialLoaded(true)
    }
}
