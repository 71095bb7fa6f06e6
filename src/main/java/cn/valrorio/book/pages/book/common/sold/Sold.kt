package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.models.SoldFilterParams

private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"

private const val GO_TOP_THRESHOLD_PX = 100
private const val SOLD_PAGE_SIZE = 20

/**
 * This top-level map lives for the whole process and is shared by every instance of the screen.
 */
private val soldSceneParamsCache = mutableMapOf<String, SoldFilterParams>()

/**
 * Sold, CommonSoldPage and CommonSoldPageBuilder all render BookCommonSoldSoldPage unchanged with
 * the same arguments.
 */
@Composable
fun Sold(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonSoldSoldPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CommonSoldPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonSoldSoldPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CommonSoldPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonSoldSoldPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun BookCommonSoldSoldPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Parsing reruns only when params stops comparing equal to the previous map, so an equal map
    // passed again keeps the old route state.
    val routeState = remember(params) { params.unwrapCommonSoldRouteParams().toCommonSoldRouteState() }

    // The back button is always shown on this route entry, and the keyboard pan is chained after
    // the caller's modifier.
    SoldComponent(
        selectedType = routeState.selectedType,
        selected = routeState.selected,
        targetId = routeState.targetId,
        bookId = routeState.bookId,
        wholesale = routeState.wholesale,
        showBackButton = true,
        selectedIds = routeState.selectedIds,
        modifier = modifier.customKeyboardPan(),
        onBack = onBack,
        onNavigate = onNavigate
    )
}
