package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * These constants are private to this file, so renaming them affects nothing outside it.
 */
private const val DEFAULT_TYPE = "payType"
private const val DEFAULT_STATUS = "支出"
private const val ROUTE_ADD = "pages/book/common/paytype_selector/add/add"
private const val ROUTE_SORT = "pages/book/common/custom/sort"
private const val API_DELETE_ITEM = "customItem/delete/item"
private const val API_SORT_ITEM = "customItem/sort/item"
private const val API_TOGGLE_EDIT_STATUS = "customItem/modify/editStatus"

/** Android Page 适配层。 */
@Composable
fun Edit(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Every entry point in this file forwards its four arguments unchanged to this same page, so
    // the five are interchangeable; a new parameter must be added to all of them to keep it so.
    BookCommonPaytypeSelectorEditEditPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/** Android Page 适配层。 */
@Composable
fun EditPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // With the defaults, params is empty, and both back and navigation requests are dropped
    // silently, so callers that need navigation must pass onNavigate.
    BookCommonPaytypeSelectorEditEditPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/** Android Page 适配层。 */
@Composable
fun PaytypeSelectorEditPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonPaytypeSelectorEditEditPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/** Android Page 适配层。 */
@Composable
fun PaytypeSelectorEditPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonPaytypeSelectorEditEditPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/** Android Page 适配层。 */
@Composable
fun CommonPaytypeSelectorEditEditPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonPaytypeSelectorEditEditPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}
