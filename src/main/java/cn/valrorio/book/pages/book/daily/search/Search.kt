package cn.valrorio.book.pages.book.daily.search

import androidx.compose.runtime.Composable
import cn.valrorio.common.utils.Logger
import java.text.SimpleDateFormat
import java.util.Locale

// Entry point of the daily search page; forwards to the page with the default modifier.
@Composable
fun Search(
    map: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookDailySearchSearchPage(
        map = map,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

private val dailySearchLogger = Logger("DailySearchPage")

/**
 * Text fields hold what the form shows and the matching Value fields hold what is selected. A
 * fresh criteria starts at DATE_ALL_START with a null dateEnd, so the default range has no end
 * bound.
 */
private data class DailySearchCriteria(
    val typeText: String = "",
    val typeValue: String? = null,
    val channelText: String = "",
    val channelValue: String? = null,
    val financeType: String = "",
    val titleText: String = "",
    val contactText: String = "",
    val contactValue: String? = null,
    val remarkText: String = "",
    val dateText: String = "",
    val dateStart: String? = DATE_ALL_START,
    val dateEnd: String? = null,
)

private data class DailySearchNavigationArgs(
    val bookId: String,
    val contactId: String?,
    val contactName: String?,
    val startDate: String?,
    val endDate: String?,
)

/**
 * Compose tests find nodes by these strings, so renaming one breaks any test that looks it up.
 */
private object DailySearchTestTags {
    const val DATE = "daily-search-date"
    const val TYPE = "daily-search-type"
    const val CHANNEL = "daily-search-channel"
    const val TITLE = "daily-search-title"
    const val CONTACT = "daily-search-contact"
    const val REMARK = "daily-search-remark"
}

private const val DAILY_CREATE_ROUTE = "pages/book/daily/create/create"
private const val DATE_ALL_START = "1945-10-01"
/**
 * The dashes keep the date slot's layout when no date is set.
 */
private const val DATE_DISPLAY_EMPTY = "----/--/--"
private const val PAGE_SIZE = 20
private const val ROUTE_SEARCH_SELECTOR = "pages/book/common/search_selector/search_selector"
private const val ROUTE_SELECTOR_CONTACT = "pages/book/common/selector_contact/selector_contact"
private val dailySearchTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
