package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends a renamed item to the server, reports the outcome and refreshes the item lists.
private suspend fun bookCommonCustomEditPageDoModify(
    logger: Logger,
    book: MutableState<CustomEditBook>,
    curItem: MutableState<CustomEditItem>,
    type: MutableState<String>,
    parent: MutableState<String>,
    parentName: MutableState<String>,
    itemsObj: MutableState<List<CustomEditItem>>,
    otherItems: MutableState<List<CustomEditItem>>,
    rawName: String
) {
    try {
        Uni.showLoading("正在修改")
        // The request runs on the IO dispatcher so the caller's thread is not blocked. Later state
        // updates happen back on the caller's context.
        val map = withContext(Dispatchers.IO) {
            httpManager.post(
                "customItem/modify/item", mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to book.value.bookId,
                    "itemId" to curItem.value.id,
                    "itemName" to rawName,
                    "itemType" to type.value,
                    "parent" to parent.value
                )
            )
        }
        Uni.hideLoading()
        if (map.responseCode() == 200) {
            Uni.showSuccessToast("修改成功")
            // The refreshed lists are built from this modify response itself, so no second request
            // is made.
            bookCommonCustomEditPageInitItems(
                type,
                parentName,
                itemsObj,
                otherItems,
                map
            )
        } else {
            Uni.showFailToast(map.responseMessage("修改失败"))
        }
    } catch (e: Exception) {
        logger.error("[CustomEdit] modifyItem failed", e.message ?: "")
        // The hideLoading call in the try block is skipped when the request throws, so the loading
        // indicator is cleared here as well.
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍候再试")
    }
}

// Removes the selected item on the server, reports the outcome and refreshes the item lists.
// Items without a server id are skipped.
suspend fun bookCommonCustomEditPageDoDeleteItem(
    logger: Logger,
    deleteItem: MutableState<CustomEditItem>,
    book: MutableState<CustomEditBook>,
    type: MutableState<String>,
    parent: MutableState<String>,
    parentName: MutableState<String>,
    itemsObj: MutableState<List<CustomEditItem>>,
    otherItems: MutableState<List<CustomEditItem>>
) {
    // This returns before showLoading, so there is no indicator left to hide.
    if (deleteItem.value.id <= 0) {
        return
    }
    try {
        Uni.showLoading("正在删除")
        val map = withContext(Dispatchers.IO) {
            httpManager.post(
                "customItem/delete/item", mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to book.value.bookId,
                    "itemId" to deleteItem.value.id,
                    "itemType" to type.value,
                    "parent" to parent.value
                )
            )
        }
        Uni.hideLoading()
        if (map.responseCode() == 200) {
            Uni.showSuccessToast("删除成功")
            // The lists are rebuilt from the delete response rather than fetched again.
            bookCommonCustomEditPageInitItems(
                type,
                parentName,
                itemsObj,
                otherItems,
                map
            )
        } else {
            // A delete failure is shown in a modal with no cancel button, so it stays until the
            // user dismisses it.
            Uni.showModal("提示", map.responseMessage("删除失败"), showCancel = false)
        }
    } catch (e: Exception) {
        logger.error("[CustomEdit] deleteItem failed", e.message ?: "")
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍候再试")
    }
}
