package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.Composable
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.common.components.SmoothPagedListPage
import java.time.format.DateTimeFormatter

// Constants, the date formatter, helpers and page entry points for the investment
// statistics screens. All entry points render the shared InvestmentPageContent.

private val DateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
private const val PAGE_SIZE = 10

private const val ITEMS_PICKER_ROUTE = "pages/book/common/filter_items/filter_items"
private const val CHECKED_PICKER_ROUTE = "pages/book/common/search_selector/search_selector"
private const val PERSON_PICKER_ROUTE = "pages/book/common/muti_contact/muti_contact"
private const val INVEST_CREATE_ROUTE = "pages/book/statistics/investment/create/create"
private const val CAR_CREATE_ROUTE = "pages/book/car/create/create"
private const val DAILY_CREATE_ROUTE = "pages/book/daily/create/create"

private const val SUMMARY_API = "accountBook/get/investment/data/v2"
private const val PAY_PERSONS_API = "accountBook/get/investment/records/persons"
private const val RECORDS_API = "accountBook/get/investment/records/v2"
private const val CHECK_ALL_API = "accountBook/investment/checkAll"
private const val CHECK_ITEM_API = "accountBook/investment/checkItem"
private const val DELETE_API = "accountBook/investment/delete"
private const val DETAILS_ROUTE = "pages/book/statistics/investment/details/details"

private const val INVEST_DETAIL_API = "v3/stat/account/invest/detail"
private const val DAILY_DETAIL_API = "daily/get/details"



@Composable
fun BookStatisticsInvestmentInvestmentInvestmentPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    InvestmentPageContent(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CashbookStatisticsInvestmentInvestmentInvestmentPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    InvestmentPageContent(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CashbookStatisticsInvestmentPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    InvestmentPageContent(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Adapts a records response to the shared paged-list type. The paging fields pass through
 * unchanged, and the whole result is kept as raw, so fields that the page type has no slot for
 * stay reachable.
 */
private fun InvestmentRecordsResult.toSmoothPagedListPage(): SmoothPagedListPage<InvestmentListItem> {
    return SmoothPagedListPage(
        items = list,
        total = total,
        totalPage = totalPage,
        pageSize = pageSize,
        isLastPage = isLastPage,
        raw = this,
    )
}

/**
 * The filter-state key depends on both ids, so two accounts in the same book get separate keys.
 * For example, bookId 3 and accountId 7 give "investment_filter_state_3_7".
 */
private fun investmentFilterScopeKey(bookId: Long, accountId: Long): String {
    return "investment_filter_state_${bookId}_${accountId}"
}

/**
 * Builds one key per picker kind, book and account. For example, kind "items", bookId 3 and
 * accountId 7 give "investment_filter_items_3_7", so each picker in each book and account gets its
 * own key.
 */
private fun investmentFilterCallbackKey(kind: String, bookId: Long, accountId: Long): String {
    return "investment_filter_${kind}_${bookId}_${accountId}"
}
