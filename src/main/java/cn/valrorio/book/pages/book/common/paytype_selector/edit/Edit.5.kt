package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Subscribes to "update-item" while listening is enabled and unsubscribes on dispose.
fun DisposableEffectScope.listenForUpdates(
    isListening: MutableState<Boolean>,
    items: MutableState<List<PaytypeCustomItem>>,
    pendingItems: MutableState<List<PaytypeCustomItem>>
): DisposableEffectResult {
    // DisposableEffect must return a result, so a no-op dispose is returned when not listening.
    if (!isListening.value) return onDispose { }
    val listenerId = EventUtil.on("update-item") { payload ->
        updateItemsFromPayload(items, pendingItems, payload)
    }
    return onDispose {
        // Removes only this listener by its id; other "update-item" listeners stay registered.
        EventUtil.off("update-item", listenerId)
    }
}

@Composable
fun sortNavAction(
    navigator: State<(String, Map<String, Any>) -> Unit>,
    items: MutableState<List<PaytypeCustomItem>>,
    accountLabel: MutableState<String>,
    book: MutableState<PaytypeBookData>,
    type: MutableState<String>
) {
    PaytypeEditNavAction(
        "排序",
        {
            openSortPage(items, accountLabel, book, type, navigator)
        }
    )
}

fun LazyListScope.editList(
    book: MutableState<PaytypeBookData>,
    scope: CoroutineScope,
    logger: Logger,
    type: MutableState<String>,
    pendingItems: MutableState<List<PaytypeCustomItem>>,
    items: MutableState<List<PaytypeCustomItem>>,
    accountLabel: MutableState<String>,
    navigator: State<(String, Map<String, Any>) -> Unit>,
    selection: MutableState<Any?>,
    bottomSpace: Float
) {
    if (canToggleEdit(bookDataValue(book))) {
        item(key = "toggle") {
            toggleEditRow(scope, logger, type, book, pendingItems)
        }
    }
    if (itemsOf(items).isEmpty()) {
        item(key = "empty") {
            emptyListItem(accountLabel)
        }
    } else {
        itemsIndexed(
            items = itemsOf(items),
            key = { index, customItem -> "${customItem.id}-$index" }
        ) { _, currentItem ->
            editItemRow(currentItem, navigator, scope, logger, book, pendingItems, items, selection)
        }
    }
    item(key = "bottom-space") {
        bottomSpaceItem(bottomSpace)
    }
}

suspend fun deleteItem(
    logger: Logger,
    book: MutableState<PaytypeBookData>,
    type: MutableState<String>,
    items: MutableState<List<PaytypeCustomItem>>,
    pendingItems: MutableState<List<PaytypeCustomItem>>,
    item: PaytypeCustomItem
) {
    val userId = resolveUserId()
    // Both ids must be positive; otherwise no request is sent.
    if (userId <= 0L || bookDataValue(book).bookId <= 0L) {
        Uni.showFailToast("账本信息缺失")
        return
    }
    try {
        Uni.showLoading("正在删除")
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "customItem/delete/item", mapOf(
                    "userId" to userId,
                    "bookId" to bookDataValue(book).bookId,
                    "itemId" to item.id,
                    "itemType" to itemTypeValue(type)
                )
            )
        }
        Uni.hideLoading()
        // Only code 200 counts as success; any other code shows the server message or the default
        // text.
        if (responseCode(response) == 200) {
            Uni.showSuccessToast("删除成功")
            // Falls back to the whole response when it has no "data" field.
            val updated = extractItems(response["data"] ?: response)
            if (updated.isNotEmpty()) {
                syncItems(items, pendingItems, updated)
            } else {
                // No list in the response: drop the deleted item locally.
                syncItems(items, pendingItems, itemsOf(items).filterNot { current -> current.id == item.id })
            }
        } else {
            Uni.showFailToast(responseMessage(response, "删除失败"))
        }
    } catch (error: Exception) {
        logger.error("[PaytypeEdit] delete item failed", error.message ?: error)
        // An exception skips the earlier hideLoading, so the spinner is closed here too.
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍候再试")
    }
}

fun confirmDelete(
    scope: CoroutineScope,
    logger: Logger,
    book: MutableState<PaytypeBookData>,
    type: MutableState<String>,
    items: MutableState<List<PaytypeCustomItem>>,
    pendingItems: MutableState<List<PaytypeCustomItem>>,
    item: PaytypeCustomItem
) {
    Uni.showModal(title = "提示", content = "确定删除此账户吗？（删除的账户在“回收站”里可以看到或还原）", showCancel = true, cancelText = "取消", confirmText = "确定") { result ->
        if (result.confirm) {
            // The modal callback is not suspending, so the delete runs in a coroutine tied to this
            // scope.
            scope.launch {
                deleteItem(logger, book, type, items, pendingItems, item)
            }
        }
    }
}

fun openSortPage(
    items: MutableState<List<PaytypeCustomItem>>,
    accountLabel: MutableState<String>,
    book: MutableState<PaytypeBookData>,
    type: MutableState<String>,
    navigator: State<(String, Map<String, Any>) -> Unit>
) {
    // With no items, a toast is shown and no navigation happens.
    if (currentItems(items).isEmpty()) {
        Uni.showToast("暂无${accountLabelValue(accountLabel)}账户")
        return
    }
    // The key combines book id, item type and label, so each pairing gets its own event channel.
    val eventKey = paytypeEditSortEventKey(
        bookDataValue(book).bookId,
        itemTypeValue(type),
        accountLabelValue(accountLabel)
    )
    // Clears any sticky event still held under this key before the sort page is opened with
    // stickyEvent set, so the key starts empty.
    EventUtil.consumeSticky(eventKey)
    sortNavigatorOf(navigator)(
        "pages/book/common/custom/sort",
        mapOf(
            "event" to eventKey,
            "callbackId" to eventKey,
            "stickyEvent" to true,
            "retainEvent" to true,
            "list" to currentItems(items).map { item -> item.toRouteMap() }
        )
    )
}
