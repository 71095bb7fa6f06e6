package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Private, so these endpoint paths are visible only within this file.
 */
private const val API_CUSTOM_ADD_ITEM = "customItem/add/item"
private const val API_CUSTOM_DELETE_ITEM = "customItem/delete/item"
private const val API_CUSTOM_MODIFY_ITEM = "customItem/modify/item"
private const val API_CUSTOM_SORT_ITEM = "customItem/sort/item"
/**
 * Route strings for the add and sort pages, in the same path style as this file's package.
 */
private const val ROUTE_CUSTOM_ADD = "pages/book/common/custom/add"
private const val ROUTE_CUSTOM_SORT = "pages/book/common/custom/sort"

/**
 * Each of these four entry points passes its arguments unchanged to BookCommonCustomEditPage, so a
 * change to that page's signature needs the same edit in all four. With the defaults, back and
 * navigate requests are silently dropped.
 */
@Composable
fun CustomEdit(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonCustomEditPage(params, modifier, onBack, onNavigate)
}

@Composable
fun EditPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonCustomEditPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CommonCustomEditPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonCustomEditPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CommonCustomEditPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonCustomEditPage(params, modifier, onBack, onNavigate)
}
