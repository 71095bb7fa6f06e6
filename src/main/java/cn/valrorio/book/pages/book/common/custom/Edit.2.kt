package cn.valrorio.book.pages.book.common.custom

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

@Composable
fun BookCommonCustomEditPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("CustomEdit") }
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // The effect below outlives recompositions, so it reads onBack and onNavigate through these
    // wrappers to call the newest callbacks instead of the first ones captured.
    val latestOnBack by rememberUpdatedState(onBack)
    val latestOnNavigate by rememberUpdatedState(onNavigate)

    var title by remember { mutableStateOf("编辑项目") }
    var type by remember { mutableStateOf("") }
    var parent by remember { mutableStateOf("") }
    var book by remember { mutableStateOf(CustomEditBook()) }
    var customItems by remember { mutableStateOf(emptyList<CustomEditItem>()) }
    var sortList by remember { mutableStateOf(emptyList<CustomEditItem>()) }
    var editingItem by remember { mutableStateOf(CustomEditItem()) }
    var editName by remember { mutableStateOf("") }
    var editIcon by remember { mutableStateOf("") }
    var editRemark by remember { mutableStateOf("") }
    var deletingItem by remember { mutableStateOf(CustomEditItem()) }
    var routeReady by remember { mutableStateOf(false) }

    // Runs again whenever params changes, re-parsing every field from the new route arguments.
    LaunchedEffect(params) {
        val routeParams = unwrapRouteParams(params)
        // A title that is missing or only whitespace falls back to the default.
        title = asString(routeParams["title"], "编辑项目").ifBlank { "编辑项目" }
        type = asString(routeParams["type"])
        parent = asString(routeParams["parent"])

        // A nested "book" is used only when its bookId is positive; otherwise the book is built
        // from the flat route keys.
        book = routeParams["book"].toCustomEditBook().takeIf { it.bookId > 0L }
            ?: CustomEditBook(
                bookId = asLong(routeParams["bookId"]),
                bookRole = asBoolean(routeParams["bookRole"]),
                managerRole = asBoolean(routeParams["managerRole"])
            )

        val issueItems = asRecordList(routeParams["customItems"])
        // "customItems" wins; "items" is read only when "customItems" gives an empty list.
        val fallbackItems = if (issueItems.isEmpty()) {
            asRecordList(routeParams["items"])
        } else {
            issueItems
        }
        val newItems = fallbackItems.mapIndexed { index, item -> item.toCustomEditItem(index) }
        syncItems(newItems)

        // Items are already synced before this check. A blank type or non-positive bookId shows a
        // toast and goes back, leaving routeReady false.
        if (type.isBlank() || book.bookId <= 0L) {
            Uni.showFailToast("参数错误")
            latestOnBack()
            return@LaunchedEffect
        }

        routeReady = true
        // Apply a pending sticky sort event if there is one, otherwise load the items from the server.
        val key = customEditSortEventKey(book.bookId, type, title, parent)
        val sticky = EventUtil.consumeSticky(key)
        if (sticky != null) {
            submitSortPayload(sticky)
        } else {
            reloadItemsFromServer()
        }
    }

    DisposableEffect(routeReady, type, title, parent, book.bookId) {
        onDispose {
        }
    }

    DisposableEffect(owner, routeReady, type, title, parent, book.bookId) {
        onDispose {
        }
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))
    ) {

    }
}
