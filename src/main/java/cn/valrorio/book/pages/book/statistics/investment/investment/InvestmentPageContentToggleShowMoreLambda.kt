/*
 * Packages the show-more toggle handling as a function object that accepts a modal result. At
 * construction it captures a coroutine scope, the data source, the logger and every page state
 * holder. Each invocation forwards all of these, with the modal result added last, to
 * investmentPageContentOnToggleShowMoreLambda170. The fields hold MutableState references rather
 * than plain values, so the handler reads the page's current state at call time.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * Implements (UniShowModalResult) -> Unit, so an instance can be passed wherever a modal-result
 * callback is expected. It keeps no state of its own, and every field is shared with the page. The
 * scope is supplied to the handler because invoke itself is not a suspend function.
 */
private class InvestmentPageContentToggleShowMoreLambda(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val showMore: MutableState<Boolean>,
    private val source: SmoothPagedListDataSource<InvestmentListItem>,
    private val logger: Logger,
    private val book: MutableState<InvestmentBook>,
    private val billType: MutableState<String>,
    private val pageIndex: MutableIntState,
    private val total: MutableIntState,
    private val dateType: MutableState<String>,
    private val startDate: MutableState<String>,
    private val endDate: MutableState<String>,
    private val account: MutableState<InvestmentAccount>,
    private val selectedPayTypeAccountId: MutableState<Long>,
    private val checked: MutableState<String>,
    private val persons: MutableState<List<InvestmentPerson>>,
    private val payPersons: MutableState<List<InvestmentPerson>>,
    private val items: MutableState<List<String>>,
    private val list: MutableState<List<InvestmentListItem>>,
    private val summary: MutableState<InvestmentStatSummaryData>,
    private val summaryVersion: MutableIntState,
    private val payTypes: MutableState<List<String>>,
    private val payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    private val isLastPage: MutableState<Boolean>,
    private val selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>,
) : (UniShowModalResult) -> Unit {
    /**
     * The arguments follow the constructor's order, with p1 appended last. Many of them share
     * types, so this positional call must be kept in step with the handler's signature by hand.
     */
    override fun invoke(p1: UniShowModalResult) = investmentPageContentOnToggleShowMoreLambda170(scope, loading, refreshing, showMore, source, logger, book, billType, pageIndex, total, dateType, startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items, list, summary, summaryVersion, payTypes, payTypeOptions, isLastPage, selectedList, p1)
}
