package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger

private const val BRAND_ROUTE = "pages/common/carsystem/carsystem"
private const val DETAILS_ROUTE = "pages/discover/wholesale/wholesale_info/wholesale_info"
/**
 * Event names are matched by exact text, so any sender or listener for these keys must use the
 * same string.
 */
private const val ENVIRONMENTAL_STANDARD_EVENT_KEY = "published.environmentalStandard"
private const val FILTER_ROUTE = "pages/book/common/filter/filter"
private const val ID_CARD_ROUTE = "pages/payment/idcard/idcard"
private const val LOCATION_ROUTE = "pages/common/location/location"
private const val PAGE_SIZE = 20
private const val PUBLISH_ROUTE = "pages/discover/wholesale/publish/books/books"
private const val SEARCH_SELECTOR_ROUTE = "pages/book/common/search_selector/search_selector"
private const val WHOLESALE_INFO_UPDATED_EVENT = "wholesale.info.updated"

// Keys taken over from a filter page result.
private val FILTER_RESULT_KEYS = setOf(
    "location", "brand", "brands", "cartype", "priceRate", "gearbox", "outColor", "innerColor",
    "carAge", "environmentalStandard", "vehicleMileage", "driveMode", "zuowei", "displacement", "fuel",
)

/**
 * All log lines from this page carry the "WholesalePublished" tag.
 */
private val logger = Logger("WholesalePublished")

/**
 * Every other entry composable in this file delegates here, so params, onBack and onNavigate reach
 * WholesalePublishedScreen unchanged whichever name a caller uses.
 */
@Composable
fun DiscoverWholesalePublishedPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    WholesalePublishedScreen(params, onBack, onNavigate)
}

/**
 * Alias with the same signature and defaults as DiscoverWholesalePublishedPage. Keep the aliases
 * below in step with it so each name behaves identically.
 */
@Composable
fun DiscoverWholesalePublishedPublishedPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    DiscoverWholesalePublishedPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun WholesalePublishedPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    DiscoverWholesalePublishedPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun PublishedPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    DiscoverWholesalePublishedPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun Published(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    DiscoverWholesalePublishedPage(params = params, onBack = onBack, onNavigate = onNavigate)
}
