package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger

// Route aliases of the wholesale page; each one ends up at the same screen.

@Composable
fun WholesalePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Arguments pass through unchanged; when a caller omits them, params is empty and both
    // callbacks do nothing, so back and navigation events are silently dropped.
    DiscoverWholesaleWholesalePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun DiscoverWholesalePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    DiscoverWholesaleWholesalePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun Wholesale(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    DiscoverWholesaleWholesalePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Every alias funnels into this function, and only this one calls WholesaleScreen, so forwarding
 * of params, onBack and onNavigate is changed here rather than in each alias.
 */
@Composable
fun DiscoverWholesaleWholesalePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    WholesaleScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun DiscoverWholesaleWholesaleWholesalePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    DiscoverWholesaleWholesalePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

private const val PAGE_SIZE = 10

private const val DEFAULT_MAX_RETRY_COUNT = 2

private const val RETRY_DELAY_MS = 500L

/**
 * Keys are matched as exact strings, so "brand" and "brands" are two separate entries, not
 * spellings of one key.
 */
private val FILTER_RESULT_KEYS = setOf(
    "location",
    "brand",
    "brands",
    "cartype",
    "priceRate",
    "gearbox",
    "outColor",
    "innerColor",
    "carAge",
    "environmentalStandard",
    "vehicleMileage",
    "driveMode",
    "zuowei",
    "displacement",
    "fuel",
    "markets",
    "carport",
    "sort"
)

private const val ENVIRONMENTAL_STANDARD_EVENT_KEY = "wholesale.environmentalStandard"

private const val BRAND_ROUTE = "pages/common/carsystem/carsystem"

private const val LOCATION_ROUTE = "pages/common/location/location"

private const val SEARCH_SELECTOR_ROUTE = "pages/book/common/search_selector/search_selector"

private const val FILTER_ROUTE = "pages/book/common/filter/filter"

private const val PUBLISH_ROUTE = "pages/discover/wholesale/publish/books/books"

private const val DETAILS_ROUTE = "pages/discover/wholesale/details/details"

private const val PUBLISHED_ROUTE = "pages/discover/wholesale/published/published"

private const val ID_CARD_ROUTE = "pages/payment/idcard/idcard"

/**
 * Log lines from this file carry the tag "WholesalePage".
 */
private val logger = Logger("WholesalePage")
