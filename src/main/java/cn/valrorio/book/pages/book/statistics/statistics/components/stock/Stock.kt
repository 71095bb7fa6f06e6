package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.Composable
import cn.valrorio.book.services.bookStatisticsStockService
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import java.time.format.DateTimeFormatter

private const val PAGE_SIZE = 20
private const val SEARCH_FILTER_ROUTE = "pages/book/common/search_filter/search_filter"
private const val MUTI_CONTACT_ROUTE = "pages/book/common/muti_contact/muti_contact"

private const val START_DATE_FIELD = 0
private const val END_DATE_FIELD = 1

private const val DATE_TYPE_GET_CAR = "收车日期"
private const val DATE_TYPE_INUSE = "上牌日期"
val stockDateTypeOptions = listOf(DATE_TYPE_GET_CAR, DATE_TYPE_INUSE)
/**
 * Each date type has its own picker format: the first uses a full day, the second uses only year
 * and month.
 */
val stockDateTypeConfigList = listOf(
    DatePickerBothDateTypeConfig(
        type = DATE_TYPE_GET_CAR,
        format = "yyyy-MM-dd"
    ),
    DatePickerBothDateTypeConfig(
        type = DATE_TYPE_INUSE,
        format = "yyyy-MM"
    )
)

val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
internal val stockListScrollCache = mutableMapOf<Long, Pair<Int, Int>>()
internal val stockPanelStateCache = mutableMapOf<Long, StockPanelStateCache>()
internal val stockCallbackRecords = mutableMapOf<String, Pair<String, String>>()

/**
 * Clears all three module-level caches and the service's stock params together, so no cached state
 * outlives the rest after a reset.
 */
internal fun resetStockStatisticsPanelCache() {
    stockListScrollCache.clear()
    stockPanelStateCache.clear()
    stockCallbackRecords.clear()
    bookStatisticsStockService.resetStockStatParams()
}

/**
 * Only onNavigate reaches the panel; params and onBack are accepted but not passed on.
 */
@Composable
fun BookStatisticsStatisticsComponentsStockStockPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    CashbookStatisticsStockPanel(onNavigate = onNavigate)
}
