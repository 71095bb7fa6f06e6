package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun BookCommonPaytypeSelectorEditEditPage_submitSortPayload(
    logger: Logger,
    bookDataState: MutableState<PaytypeBookData>,
    allItemsState: MutableState<List<PaytypeCustomItem>>,
    visibleItemsState: MutableState<List<PaytypeCustomItem>>,
    typeState: MutableState<String>,
    payload: Any?
) {
    val payloadMap = payload.asMap() ?: return
    // Sorted by "index" so the order follows the indexes and not the order in the payload; an
    // empty list stops here.
    val sortList = payloadMap["list"].asRecordList().sortedBy { it["index"].asInt() }
    if (sortList.isEmpty()) return

    val itemId = payloadMap["data"].asMap()?.get("id").asLong()
    val frontItemId = payloadMap["frontData"].asMap()?.get("id").asLong()
    val userId = resolveUserId()
    // If the user, book or item id is not positive, it returns before any local change or request.
    if (userId <= 0L || bookDataState.value.bookId <= 0L || itemId <= 0L) return

    // Local lists are reordered before the request, so the new order shows at once. Each item
    // takes its position in the sorted list as its index, renumbered from 0.
    BookCommonPaytypeSelectorEditEditPage_syncItems(
        allItemsState,
        visibleItemsState,
        sortList.mapIndexed { index, item ->
            item.toPaytypeCustomItem(index)
        }
    )

    try {
        Uni.showLoading("请稍候...")
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "customItem/sort/item",
                mapOf(
                    "userId" to userId,
                    "bookId" to bookDataState.value.bookId,
                    "itemId" to itemId,
                    "frontItemId" to frontItemId,
                    "list" to sortList,
                    "itemStatus" to "",
                    "itemType" to typeState.value
                )
            )
        }

        if (response.responseCode() == 200) {
            // Falls back to the whole response when it has no "data" field.
            BookCommonPaytypeSelectorEditEditPage_updateItemsFromPayload(allItemsState, visibleItemsState, response["data"] ?: response)
            // The list is reloaded from the server after success, failure and exceptions alike, so
            // the local order ends up matching the server's.
            BookCommonPaytypeSelectorEditEditPage_reloadPaytypeItemsFromServer(bookDataState, allItemsState, visibleItemsState)
        } else {
            Uni.showFailToast(response.responseMessage("排序失败"))
            BookCommonPaytypeSelectorEditEditPage_reloadPaytypeItemsFromServer(bookDataState, allItemsState, visibleItemsState)
        }
        // The loading indicator stays up 200 ms longer before hiding.
        delay(200)
        Uni.hideLoading()
    } catch (e: Exception) {
        // The success path's hideLoading is skipped on an exception, so it is called here.
        Uni.hideLoading()
        logger.error("[PaytypeEdit] sort item failed", e.message ?: e)
        Uni.showFailToast("网络异常，请稍候再试")
        BookCommonPaytypeSelectorEditEditPage_reloadPaytypeItemsFromServer(bookDataState, allItemsState, visibleItemsState)
    }
}

private fun BookCommonPaytypeSelectorEditEditPage_openAddPage(
    navi: State<(String, Map<String, Any?>) -> Unit>,
    bookDataState: MutableState<PaytypeBookData>
) {
    // The add page is also used for creating, with an empty item; it takes the same "update-item"
    // event as modify.
    navi.value(
        "pages/book/common/paytype_selector/add/add",
        mapOf(
            "item" to PaytypeCustomItem().toRouteMap(),
            "book" to bookDataState.value.toRouteMap(),
            "event" to "update-item"
        )
    )
}

internal fun BookCommonPaytypeSelectorEditEditPage_openModifyPage(
    navi: State<(String, Map<String, Any?>) -> Unit>,
    bookDataState: MutableState<PaytypeBookData>,
    item: PaytypeCustomItem
) {
    navi.value(
        "pages/book/common/paytype_selector/add/add",
        mapOf(
            "item" to item.toRouteMap(),
            "book" to bookDataState.value.toRouteMap(),
            "event" to "update-item"
        )
    )
}
