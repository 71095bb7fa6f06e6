package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.Composable
import cn.valrorio.book.services.bookComplexBillService

private const val SEARCH_FILTER_ROUTE = "pages/book/common/search_filter/search_filter"

private const val DATE_RANGE_ROUTE = "pages/book/statistics/statistics/components/complex/components/date"

private const val MUTI_CONTACT_ROUTE = "pages/book/common/muti_contact/muti_contact"

private const val DAILY_CREATE_ROUTE = "pages/book/daily/create/create"

private const val PAGE_SIZE = 20

private const val START_DATE_FIELD = 0

private const val END_DATE_FIELD = 1

/**
 * These top-level maps keep their entries after the composable leaves. They are cleared only by
 * resetComplexStatisticsPanelCache.
 */
internal val complexListScrollCache = mutableMapOf<Long, Pair<Int, Int>>()

internal val complexPanelStateCache = mutableMapOf<Long, ComplexPanelStateCache>()

private val complexCallbackRecords = mutableMapOf<String, Pair<String, String>>()

/**
 * 清理 ComplexPanel 的模块级缓存。
 * 包含滚动位置、面板状态、回调记录和复杂账单服务参数。
 */
fun resetComplexStatisticsPanelCache() {
    complexListScrollCache.clear()
    complexPanelStateCache.clear()
    complexCallbackRecords.clear()
    // The service's complex parameters are reset together with the local caches, so no stale
    // parameters outlive the cleared panel state.
    bookComplexBillService.resetComplexParams()
}

@Composable
fun BookStatisticsStatisticsComponentsComplexComplexPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookStatisticsComplexPanel(onNavigate = onNavigate)
}
