package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Stores the items as given and a copy whose index matches each item's position.
private fun syncItems(
    itemListState: MutableState<List<PaytypeCustomItem>>,
    secondListState: MutableState<List<PaytypeCustomItem>>,
    items: List<PaytypeCustomItem>
) {
    itemListState.value = items
    secondListState.value = items.mapIndexed { idx, item -> item.copy(index = idx) }
}

private fun extractItems(data: Any?): List<PaytypeCustomItem> {
    val map = data.asMap() ?: return emptyList()
    // A top-level "items" key wins over "customItems", and a payload that is not a map returns an
    // empty list before this.
    val items = (map["items"] ?: map["customItems"]).asItemList()
    if (items.isNotEmpty()) return items
    val nested = map["data"].asMap()
    // Deeper fallbacks: "data.items", then "data.customItems", then "data.data.items"; a payload
    // matching none yields an empty list.
    return (nested?.get("items") ?: nested?.get("customItems") ?: nested?.get("data").asMap()?.get("items"))
        .asItemList()
}

private fun updateItemsFromPayload(
    itemListState: MutableState<List<PaytypeCustomItem>>,
    secondListState: MutableState<List<PaytypeCustomItem>>,
    payload: Any?
) {
    val items = extractItems(payload)
    // An empty or unrecognised payload keeps the current lists rather than clearing them.
    if (items.isNotEmpty()) syncItems(itemListState, secondListState, items)
}

private suspend fun reloadPaytypeItemsFromServer(
    bookDataState: MutableState<PaytypeBookData>,
    itemListState: MutableState<List<PaytypeCustomItem>>,
    secondListState: MutableState<List<PaytypeCustomItem>>
) {
    // A book id of zero or below means there is no book to fetch for, so the lists are left as
    // they are.
    if (bookDataState.value.bookId <= 0L) return
    val rows = withContext(Dispatchers.IO) {
        bookItemsService.getPayTypeItems(bookDataState.value.bookId, true)
    }
    // An empty server result also leaves the shown lists unchanged.
    if (rows.isNotEmpty()) {
        syncItems(
            itemListState,
            secondListState,
            rows.mapIndexed { index, row ->
                PaytypeCustomItem(
                    id = row.id,
                    itemName = row.displayName,
                    sort = row.sort,
                    balance = row.balance,
                    bank = row.bank,
                    cardNumber = row.cardNum,
                    remarks = row.remarks,
                    index = index
                )
            }
        )
    }
}

private suspend fun toggleEditStatus(
    logger: Logger,
    bookDataState: MutableState<PaytypeBookData>,
    itemTypeState: MutableState<String>,
    carState: MutableState<String>
) {
    val userId = resolveUserId()
    if (userId <= 0L || bookDataState.value.bookId <= 0L) {
        Uni.showFailToast("账本信息缺失")
        return
    }

    try {
        Uni.showLoading("正在修改")
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "customItem/modify/editStatus",
                mapOf(
                    "userId" to userId,
                    "bookId" to bookDataState.value.bookId,
                    "itemType" to itemTypeState.value
                )
            )
        }
        // Loading is hidden on both the success and failure paths.
        Uni.hideLoading()
        val data = response["data"].asMap()
        val car = data?.get("car").asString()
        // A blank "car" keeps the previous value, so the toast then reports the earlier state.
        if (car.isNotBlank()) carState.value = car
        Uni.showSuccessToast(if (carState.value == "是") "已开启权限" else "已关闭权限")
    } catch (e: Exception) {
        logger.error("[PaytypeEdit] toggle edit status failed", e.message ?: e)
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍候再试")
    }
}
