/*
 * Builds the callback that runs once a page arrives, passing the list source, the bill list,
 * paging flags, condition, statistics and person options to onSmoothPageLoaded.
 */
package cn.valrorio.book.pages.book.assess.assess

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.StockStatisticsData

/**
 * The loaded page number is passed as pageNumResult, kept apart from the pageNum holder, so the
 * callee can compare what arrived with what is stored.
 */
fun smoothPageLoadedHandler(
    smoothList: SmoothPagedListDataSource<Bill>,
    billList: MutableState<List<Bill>>,
    pageNum: MutableIntState,
    noMore: MutableState<Boolean>,
    condition: MutableState<StockCondition?>,
    statistics: MutableState<StockStatisticsData>,
    getcarPersonOptions: MutableState<List<PersonFilterRef>>,
): (Int, SmoothPagedListPage<Bill>) -> Unit = { loadedPageNum, page ->
    onSmoothPageLoaded(
        smoothList = smoothList,
        billList = billList,
        pageNum = pageNum,
        noMore = noMore,
        condition = condition,
        statistics = statistics,
        getcarPersonOptions = getcarPersonOptions,
        pageNumResult = loadedPageNum,
        page = page,
    )
}
