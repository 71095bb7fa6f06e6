package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun submitSortPayload(
    logger: Logger,
    editTypeState: MutableState<String>,
    itemsState: MutableState<List<CustomEditItem>>,
    listState: MutableState<List<CustomEditItem>>,
    bookState: MutableState<CustomEditBook>,
    formTitleState: MutableState<String>,
    parentState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    payload: Any?,
) {
    val payloadMap = payload.asMap() ?: emptyMap()
    val sortedItems = payloadMap["list"]
        .asRecordList()
        .mapIndexed { index, item -> item.toCustomEditItem(index) }
        .sortedBy { it.index }
    if (sortedItems.isEmpty()) return

    var itemId = payloadMap["data"].asMap()?.get("id").asLong()
    // Without an id in "data", fall back to the first listed item with a positive id. If none has
    // one, stop before any sync or request.
    if (itemId <= 0L) itemId = sortedItems.firstOrNull { it.id > 0L }?.id ?: 0L
    if (itemId <= 0L) return

    var frontItemId = payloadMap["frontData"].asMap()?.get("id").asLong()
    if (frontItemId <= 0L) {
        // Without an explicit front item, use the item sorted just before the moved one
        val index = sortedItems.indexOfFirst { it.id == itemId }
        // If the moved item is first or not found, frontItemId stays at its non-positive value.
        if (index > 0) frontItemId = sortedItems[index - 1].id
    }
    val submitList = if (editTypeState.value == "car" || editTypeState.value == "newCar") {
        // For "car" and "newCar" the first two current items stay in front in the local list only;
        // the request still sends just sortedItems.
        itemsState.value.take(2) + sortedItems
    } else {
        sortedItems
    }
    // Local lists are updated before the request so the new order shows at once; the reload after
    // the request replaces them either way.
    syncItems(itemsState, editTypeState, listState, submitList)

    logger.info("[CustomEdit] submit sort itemId=$itemId frontItemId=$frontItemId listSize=${sortedItems.size} type=${editTypeState.value}")
    try {
        Uni.showLoading("请稍候")
        val response: Map<String, Any?> = withContext(Dispatchers.IO) {
            httpManager.post(
                "customItem/sort/item",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to bookState.value.bookId,
                    "itemId" to itemId,
                    "frontItemId" to frontItemId,
                    "list" to sortedItems.map { it.toRouteMap() },
                    "itemStatus" to getItemStatus(editTypeState.value, formTitleState.value),
                    "itemType" to editTypeState.value,
                    "parent" to parentState.value,
                )
            )
        }
        Uni.hideLoading()
        if (response.responseCode() != 200) {
            Uni.showFailToast(response.responseMessage("排序失败"))
        }
        reloadItemsFromServer(logger, loadingState, bookState, editTypeState, formTitleState, parentState, itemsState, listState)
    } catch (error: Exception) {
        logger.error("[CustomEdit] sortItem failed", error.message ?: "")
        // Loading is hidden again here because an exception skips the earlier hideLoading.
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍候再试")
        reloadItemsFromServer(logger, loadingState, bookState, editTypeState, formTitleState, parentState, itemsState, listState)
    }
}
