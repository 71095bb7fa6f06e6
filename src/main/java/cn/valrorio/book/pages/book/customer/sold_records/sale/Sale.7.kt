package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("CustomerSoldSale")

/** Withdraws the current submitted approval back to the unapplied state. */
private suspend fun repealApproval(
    sale: MutableState<SaleData>,
    soldId: MutableState<Long>,
    cstId: MutableState<Long>,
    bookInfo: MutableState<SaleBookInfo>,
    pageCode: String,
    finish: State<() -> Unit>
) {
    if (!isAppring(sale)) return
    if (!isApplier(sale)) {
        Uni.showToast("只允许原记账人撤销申请报销")
        return
    }
    // A sale that was never saved on the server is only reset locally.
    if (readSoldId(soldId) <= 0L || readSaleData(sale).saleId <= 0L) {
        updateSale(sale) { it.copy(status = "未申请", approval = it.approval.copy(status = "未申请")) }
        return
    }
    try {
        Uni.showLoading("正在撤销")
        val payload = mapOf(
            "soldId" to readSoldId(soldId),
            "cstId" to readCstId(cstId),
            "userId" to runtimeUserId(),
            "bookId" to readBookInfo(bookInfo).bookId,
            "type" to 1,
            "saleList" to listOf(readSaleData(sale).toPayload())
        )
        // The request runs on the IO dispatcher to keep the calling thread free.
        val response = withContext(Dispatchers.IO) {
            httpManager.post("customer/sold/repealAppr", payload)
        }
        // Loading is hidden before the status check so it closes on both the failure and the
        // success path; the catch block hides it for thrown errors.
        Uni.hideLoading()
        if (responseStatus(response) != 200) {
            Uni.showFailToast(responseMsg(response, "撤销失败"))
            return
        }
        // The local status changes only after the server answers 200, so a failed request leaves
        // the approval as it was.
        updateSale(sale) { it.copy(status = "未申请", approval = it.approval.copy(status = "未申请")) }
        Uni.showSuccessToast("撤销成功")
        // Listeners are notified before the page is finished.
        emitSaleUpdated(sale, soldId, "审批")
        finishPage(pageCode, finish)
    } catch (exception: Exception) {
        Uni.hideLoading()
        logger.error("[CustomerSoldSale] rescind approval failed", exception.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/** Opens the image picker and uploads the selected photos. */
private fun chooseImages(
    focusManager: FocusManager,
    sale: MutableState<SaleData>,
    scope: CoroutineScope
) {
    focusManager.clearFocus()
    Uni.hideKeyboard()
    if (!canEdit(sale)) {
        showEditBlocked(sale)
        return
    }
    // The picker is capped at the slots left under the limit of five, e.g. 3 saved photos allow 2
    // more.
    val remaining = 5 - readSaleData(sale).imgList.size
    if (remaining <= 0) {
        Uni.showToast("最多上传5张照片")
        return
    }
    Uni.chooseImage(remaining) { paths ->
        if (paths.isNotEmpty()) {
            scope.launch { uploadChosenImages(paths, sale) }
        }
    }
}

/** Removes a photo after the user confirms the deletion. */
private fun deleteImage(sale: MutableState<SaleData>, index: Int) {
    if (!canEdit(sale)) {
        showEditBlocked(sale)
        return
    }
    // A stale or out-of-range index is ignored without asking.
    if (index !in readSaleData(sale).imgList.indices) return
    Uni.showModal(
        title = "提示",
        content = "确定删除这张照片吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm) {
            // Deletion is by position, so only the entry at index goes even if the same URL
            // appears twice; the index is captured when the dialog opens.
            updateSale(sale) { current ->
                current.copy(imgList = current.imgList.filterIndexed { itemIndex, _ -> itemIndex != index })
            }
        }
    }
}

/** Opens the image preview page for a photo in the list. */
private fun previewImage(
    sale: MutableState<SaleData>,
    pageCode: String,
    navigate: State<(String, Map<String, Any?>) -> Unit>,
    index: Int
) {
    // Out-of-range indexes open no preview.
    if (index !in readSaleData(sale).imgList.indices) return
    navigateChild(
        pageCode,
        sale,
        navigate,
        "pages/common/image_preview/image_preview",
        mapOf(
            "data" to mapOf(
                "urls" to readSaleData(sale).imgList,
                "index" to index,
                "callbackId" to "",
                "delAuth" to false,
                "showDelete" to false
            )
        )
    )
}
