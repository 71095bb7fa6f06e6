package cn.valrorio.book.pages.book.common.stock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.common.models.StockFilterParams

private const val GO_TOP_THRESHOLD_PX = 100
private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"
private const val ROUTE_CAR_SYSTEM = "pages/common/carsystem/carsystem"
private const val ROUTE_MUTI_CONTACT = "pages/book/common/muti_contact/muti_contact"
private const val ROUTE_SEARCH_FILTER = "pages/book/common/search_filter/search_filter"
private const val ROUTE_SEARCH_SELECTOR = "pages/book/common/search_selector/search_selector"
private const val STOCK_PAGE_SIZE = 20

// Filter params remembered per stock scene
private val stockSceneParamsCache: MutableMap<String, StockFilterParams> = LinkedHashMap()

/**
 * Order of these labels defines the sort option indices; reordering changes which sort an index
 * selects.
 */
private val STOCK_SORT_OPTIONS = listOf(
    "\u6536\u8f66\u65e5\u671f\u4ece\u8fd1\u5230\u8fdc",
    "\u6536\u8f66\u65e5\u671f\u4ece\u8fdc\u5230\u8fd1",
    "\u6210\u672c\u4ef7\u4ece\u9ad8\u5230\u4f4e",
    "\u6210\u672c\u4ef7\u4ece\u4f4e\u5230\u9ad8",
    "\u9996\u6b21\u4e0a\u724c\u65e5\u671f\u4ece\u8fd1\u5230\u8fdc",
    "\u9996\u6b21\u4e0a\u724c\u65e5\u671f\u4ece\u8fdc\u5230\u8fd1"
)

/**
 * Stock, CommonStockPage and CommonStockPageBuilder all delegate unchanged to
 * BookCommonStockStockPage, so behaviour changes belong there.
 */
@Composable
fun Stock(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookCommonStockStockPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CommonStockPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookCommonStockStockPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CommonStockPageBuilder(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookCommonStockStockPage(params, modifier, onBack, onNavigate)
}

@Composable
fun BookCommonStockStockPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so the route state is rebuilt only when a different params map arrives;
    // recompositions with the same map reuse the parsed state.
    val state = remember(params) {
        // Params are unwrapped before conversion, so toCommonStockRouteState sees the flattened
        // route arguments rather than the raw map.
        toCommonStockRouteState(unwrapCommonStockRouteParams(params))
    }
    val selectedType = state.selectedType
    val selected = state.selected
    val targetId = state.targetId
    val bookId = state.bookId
    val wholesale = state.wholesale
    val selectedIds = state.selectedIds

    // Route entry always runs in page mode with keyword selection off; other callers of
    // StockComponent may differ.
    StockComponent(
        selectedType = selectedType,
        selectedSelection = selected,
        targetId = targetId,
        bookId = bookId,
        isWholesale = wholesale,
        enableRoutePageMode = true,
        searchKeywordSelectionMode = false,
        selectedAccessoryIds = selectedIds,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}
