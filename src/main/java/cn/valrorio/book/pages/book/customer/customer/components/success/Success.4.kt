package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.util.concurrent.CancellationException

private suspend fun requestCustomers(
    /** 列表展示状态（组件数据来源） */
    uiState: CustomerListUiState,
    /** 统一日志对象 */
    logger: Logger,
    /** 页码状态值 */
    pageState: SuccessPageState,
    /** 是否同时刷新已售数据 */
    withSoldData: Boolean,
    /** 书籍状态值 */
    bookInfoState: MutableState<SuccessBookInfo>,
    /** 是否为根节点入口 */
    isRootView: Boolean,
    /** 列表请求参数状态值 */
    paramState: MutableState<SuccessParam>,
    /** 分页数据源状态引用 */
    dataSourceState: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    isReset: Boolean,
    /** 客户列表状态 */
    listState: MutableState<List<CustomerListItem>>,
    /** 分页条件状态值 */
    conditionState: MutableState<SuccessCondition>,
    /** 加载更多状态值 */
    loadingState: MutableState<Boolean>,
    /** 已售顶部统计状态值 */
    statisticsState: MutableState<CustomerSuccessStatisticsData>,
    /** 当前请求模式 */
    mode: SuccessLoadMode
): Boolean {
    return try {
        val bookId = readBookInfo(bookInfoState).bookId
        // Without a book or a logged-in user nothing is requested.
        if (bookId <= 0L || getUserService().getUser().userId <= 0L) return false

        writeParam(paramState, readParam(paramState).copy(search = if (isRoot(isRootView, bookInfoState)) "全部" else "我的客户"))
        val query = readParam(paramState)
        val scrollPositionProtected = uiState.isScrollPositionProtected
        val hasSearch = query.search.isNotBlank()
        val pageSize = if (hasSearch) 10 else 15
        ensureSmoothPageSize(dataSourceState, pageSize)
        // Load asks for the page after the current one; every other mode starts at page 1.
        val targetPageIndex = if (mode == SuccessLoadMode.Load) readParam(paramState).pageIndex + 1 else 1
        if (mode == SuccessLoadMode.Reload || mode == SuccessLoadMode.Refresh) {
            readDataSource(dataSourceState).beginFirstPage()
        }
        val result = fetchCustomers(isReset, targetPageIndex, hasSearch, bookId, query)
        // The fetch suspends, so the book or filters may change meanwhile; pageIndex is ignored in
        // the comparison, and a stale response is dropped without touching state.
        if (bookId != readBookInfo(bookInfoState).bookId ||
            query.copy(pageIndex = 1) != readParam(paramState).copy(pageIndex = 1)
        ) {
            logger.info("[CustomerSuccess] ignore stale response after book or filter changed")
            return true
        }

        when (mode) {
            SuccessLoadMode.Reload, SuccessLoadMode.Refresh -> {
                writeList(listState, uiState.mergeReturnedFirstPage(result.list, scrollPositionProtected))
                // A first page resets paging and the saved scroll offset before the data source is
                // rebuilt.
                writeParam(paramState, readParam(paramState).copy(pageIndex = 1))
                pageState.lastScrollY = 0
                readDataSource(dataSourceState).initialize(
                    toSmoothPage(
                        conditionState,
                        result,
                        targetPageIndex,
                        pageSize,
                        readList(listState)
                    )
                )
            }
            SuccessLoadMode.Load -> {
                mergeLoadList(listState, result.list)
                // Advance the page only when rows came back, so an empty page is requested again
                // at the same index.
                if (result.list.isNotEmpty()) writeParam(paramState, readParam(paramState).copy(pageIndex = targetPageIndex))
            }
            SuccessLoadMode.New -> mergeNewList(listState, result.list)
        }
        // A Load response without a positive total keeps the earlier total.
        val responseTotalNums = if (mode == SuccessLoadMode.Load && result.condition.totalNums <= 0) {
            readCondition(conditionState).totalNums
        } else {
            result.condition.totalNums
        }
        writeCondition(
            conditionState,
            result.condition.copy(
                isLastPage = when (mode) {
                    // New only merges items, so it keeps the previous last-page flag; otherwise a
                    // short page also ends paging, e.g. 7 rows with pageSize 10.
                    SuccessLoadMode.New -> readCondition(conditionState).isLastPage
                    else -> result.condition.isLastPage || result.list.size < pageSize
                },
                totalNums = responseTotalNums
            )
        )
        uiState.markLoaded()
        setLoadingMore(loadingState, false)
        if (withSoldData) {
            requestSoldData(logger, bookInfoState, paramState, statisticsState, hasSearch)
        }
        true
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Throwable) {
        logger.error("[CustomerSuccess] requestCustomers error", e.message.orEmpty())
        false
    }
}

/**
 * Clears every loading flag and the global loading overlay, whichever mode was running.
 */
private fun finishLoading(
    firstLoadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>
) {
    setFirstLoading(firstLoadingState, false)
    setLoadingMore(loadingMoreState, false)
    setRefreshing(refreshingState, false)
    setEmptyState(emptyState, false)
    Uni.hideLoading()
}
