package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private const val ROUTE_CUSTOM_EDIT = "pages/book/common/custom/edit"

/**
 * Every entry point here shares these defaults: omitting onBack or onNavigate makes back and
 * navigation no-ops, and params falls back to an empty map.
 */
@Composable
fun ItemsPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // All four entry points forward their arguments unchanged, so any difference in behaviour
    // belongs in BookCommonCustomItemsPage.
    BookCommonCustomItemsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Alias entry point that delegates to [BookCommonCustomItemsPage].
 */
@Composable
fun CommonCustomItemsPageBuilder(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookCommonCustomItemsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Alias entry point that delegates to [BookCommonCustomItemsPage].
 */
@Composable
fun CommonCustomItemsPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookCommonCustomItemsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Alias entry point that delegates to [BookCommonCustomItemsPage].
 */
@Composable
fun CustomItems(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookCommonCustomItemsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Holds the records listed under one date string. Two groups are equal only when both date and
 * records match.
 */
private data class CustomDateGroup(
    val date: String,
    val records: List<BookCommonRecord>,
)
