package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import androidx.compose.runtime.Composable
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.core.utils.Logger

private const val WHOLESALE_PUBLISH_ROUTE = "pages/discover/wholesale/wholesale_info/wholesale_info"
private const val WHOLESALE_DETAIL_ROUTE = "pages/discover/wholesale/details/details"
private const val CAR_CREATE_ROUTE = "pages/book/car/create/create"
private const val ROUTE_SEARCH_FILTER = "pages/book/common/search_filter/search_filter"
private const val ROUTE_SEARCH_SELECTOR = "pages/book/common/search_selector/search_selector"
private const val ROUTE_MUTI_CONTACT = "pages/book/common/muti_contact/muti_contact"
private const val ROUTE_CAR_SYSTEM = "pages/common/carsystem/carsystem"
private const val PAGE_SIZE = 50
private const val DEFAULT_BRAND_TEXT = "全部"
private const val DEFAULT_SORT_TEXT = "收车日期从近到远"

private val logger = Logger("WholesalePublishBillsPage")
/**
 * Top-level state, so entries outlive recomposition and are shared by every instance of this page
 * for the whole process.
 */
private val wholesalePublishBillsStockParamsCache = mutableMapOf<Long, StockFilterParams>()

/**
 * Defaults allow a call with no arguments: empty params and no-op back and navigate callbacks.
 * Both aliases below end here, so a change to this signature must be copied to them.
 */
@Composable
fun DiscoverWholesalePublishBillsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Arguments pass through unchanged.
    WholesalePublishBillsScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * 转发到 DiscoverWholesalePublishBillsPage 的别名入口。
 */
@Composable
fun WholesalePublishBillsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    DiscoverWholesalePublishBillsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * 转发到 DiscoverWholesalePublishBillsPage 的别名入口。
 */
@Composable
fun BillsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    DiscoverWholesalePublishBillsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}
