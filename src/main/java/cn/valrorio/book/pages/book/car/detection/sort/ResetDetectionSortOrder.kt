/*
 * Asks the server to restore the default order of detection items for one book and item type. On a
 * 200 code it copies the returned order into the sort and preview lists and invalidates cached
 * items for that book and type. It then reports the change and calls the latest back action after
 * one second. A non-200 code or any thrown error ends in a fail toast, and the saving flag is
 * cleared on every path.
 */
package cn.valrorio.book.pages.book.car.detection.sort

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import cn.valrorio.book.pages.book.car.detection.currentUserId
import cn.valrorio.book.services.responseCode

internal suspend fun resetDetectionSortOrder(
    logger: Logger,
    book: MutableState<DetectionSortBook?>,
    type: MutableState<String>,
    sortList: MutableState<List<DetectionSortItem>>,
    previewSortList: MutableState<List<DetectionSortItem>>,
    latestOnBack: State<() -> Unit>,
    saving: MutableState<Boolean>
) {
    try {
        Uni.showLoading("请稍候...")
        // Only the POST runs on the IO dispatcher, and the code after it goes back to the caller's
        // context for the UI calls.
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "customItem/reset/sort",
                mapOf(
                    "userId" to currentUserId(),
                    "bookId" to detectionSortPageBook(book).bookId,
                    "itemType" to detectionSortPageType(type)
                )
            )
        }
        // The indicator is hidden before any toast, and finally hides it again on the exception
        // path.
        Uni.hideLoading()
        if (responseCode(response) != 200) {
            Uni.showFailToast(responseMessage(response, "恢复失败"))
            return
        }
        detectionSortPageApplyResponseOrder(sortList, previewSortList, response["data"])
        bookItemsService.invalidateItems(detectionSortPageBook(book).bookId, detectionSortPageType(type), "", "")
        bookItemsService.invalidateItems(detectionSortPageBook(book).bookId, detectionSortPageType(type))
        Uni.showToast("已恢复默认排序")
        detectionSortPageEmitSortChanged(sortList, type, detectionSortPageSortList(sortList))
        delay(1000L)
        detectionSortPageLatestOnBack(latestOnBack)()
    } catch (e: Throwable) {
        logger.error("[DetectionSortPage] reset failed", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍候再试")
    } finally {
        setDetectionSortPageSaving(saving, false)
        Uni.hideLoading()
    }
}
