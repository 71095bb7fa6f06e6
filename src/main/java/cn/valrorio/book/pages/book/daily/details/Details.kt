package cn.valrorio.book.pages.book.daily.details

import androidx.compose.runtime.Composable
import cn.valrorio.common.utils.Logger
import java.text.SimpleDateFormat
import java.util.Locale

private const val PAGE_SIZE = 20
/**
 * Lower bound for a date range that should cover every record.
 */
private const val DATE_ALL_START = "1945-10-01"
/**
 * Placeholder shown instead of a date, in the same shape as a slash-separated date.
 */
private const val DATE_DISPLAY_EMPTY = "----/--/--"
private const val ROUTE_MULTI_CONTACT = "pages/book/common/muti_contact/muti_contact"
private const val ROUTE_FILTER_ITEMS = "pages/book/common/filter_items/filter_items"
private const val ROUTE_SEARCH_SELECTOR = "pages/book/common/search_selector/search_selector"
private const val DAILY_CREATE_ROUTE = "pages/book/daily/create/create"
private val dailyDetailsLogger = Logger("DailyDetailsPage")
/**
 * One shared formatter with a 24-hour clock (HH), so times need no AM/PM marker; it follows the
 * device's default locale.
 */
private val dailyDetailsTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

// Entry point that forwards its parameters to the daily details page, leaving the page's
// second parameter at its default.
@Composable
fun Details(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    CashbookDailyDetailsDetailsPage(params, onBack = onBack, onNavigate = onNavigate)
}
