package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.Composable
import cn.valrorio.book.services.bookStatisticsSoldService
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import java.time.format.DateTimeFormatter

private const val DATE_TYPE_SALE = "销售日期"

private const val DATE_TYPE_GET_CAR = "收车日期"

private const val DATE_TYPE_INUSE = "上牌日期"

private val soldDateTypeOptions = listOf(DATE_TYPE_SALE, DATE_TYPE_GET_CAR, DATE_TYPE_INUSE)

/**
 * The in-use date type picks only a month ("yyyy-MM"), while the sale and get-car date types pick
 * a full day.
 */
private val soldDateTypeConfigList = listOf(
    DatePickerBothDateTypeConfig(title = DATE_TYPE_SALE, model = "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(title = DATE_TYPE_GET_CAR, model = "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(title = DATE_TYPE_INUSE, model = "yyyy-MM")
)

private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

private const val PAGE_SIZE = 20

private const val START_DATE_FIELD = 0

private const val END_DATE_FIELD = 1

private const val SEARCH_FILTER_ROUTE = "pages/book/common/search_filter/search_filter"

private const val PRICE_TYPE_SELECTOR_ROUTE = "pages/book/statistics/statistics/components/sold/components/selector"

private const val MUTI_CONTACT_ROUTE = "pages/book/common/muti_contact/muti_contact"

/**
 * These maps live at file level, so their entries outlast recomposition until
 * resetSoldStatisticsPanelCache clears them.
 */
internal val soldListScrollCache = mutableMapOf<Long, Pair<Int, Int>>()

internal val soldPanelStateCache = mutableMapOf<Long, SoldPanelStateCache>()

private val soldCallbackRecords = mutableMapOf<String, Pair<String, String>>()

/**
 * Clears all three caches and resets the service's sold stat params together, so the next panel
 * opened starts with no saved scroll, state or callback records.
 */
fun resetSoldStatisticsPanelCache() {
    soldListScrollCache.clear()
    soldPanelStateCache.clear()
    soldCallbackRecords.clear()
    bookStatisticsSoldService.resetSoldStatParams()
}

@Composable
fun BookStatisticsStatisticsComponentsSoldSoldPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    CashbookStatisticsSoldPanel(onNavigate = onNavigate)
}
