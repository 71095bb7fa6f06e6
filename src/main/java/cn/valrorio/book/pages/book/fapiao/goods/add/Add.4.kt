package cn.valrorio.book.pages.book.fapiao.goods.add

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val goodsAddLogger = Logger("FapiaoGoodsAdd")

private fun doDeleteRequest(
    userId: Long,
    bookId: Long,
    goods: GoodsAddInfo
): Map<String, Any> {
    // The service takes a list of ids; this page always sends exactly one.
    return getBookService().deleteGoodsList(
        userId = userId,
        bookId = bookId,
        goodsIds = listOf(goods.id)
    )
}

private fun doDelete(
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    bookIdState: MutableLongState,
    goodsState: MutableState<GoodsAddInfo>,
    onBack: () -> Unit
) {
    // Ignore repeated taps while a delete is already running
    if (submittingState.value) {
        return
    }
    val userId = getUserService().getUser().userId
    // A missing user, book or goods id (zero or negative) skips the request and only shows the
    // parameter error toast.
    if (userId > 0L && bookIdState.longValue > 0L && goodsState.value.id > 0L) {
        scope.launch {
            submittingState.value = true
            Uni.showLoading("请稍后...")
            try {
                // The delete request blocks, so it runs off the main thread; the book id and goods
                // are read only when the coroutine starts.
                val response = withContext(Dispatchers.IO) {
                    doDeleteRequest(userId, bookIdState.longValue, goodsState.value)
                }
                Uni.hideLoading()
                // On a non-200 code the page stays open and shows the server message, or "删除失败" if
                // there is none.
                if (responseCode(response) != 200) {
                    Uni.showFailToast(responseMessage(response, "删除失败"))
                    return@launch
                }
                Uni.showSuccessToast("删除成功")
                // Let the success toast show before leaving the page
                delay(1000L)
                onBack()
            } catch (e: Exception) {
                // The loading overlay is hidden on the failure path too, before the error toast.
                Uni.hideLoading()
                goodsAddLogger.error("[FapiaoGoodsAdd] delete error", e.message ?: "unknown")
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                // Runs on every exit path, including the early return on a non-200 code and a
                // thrown exception, so the delete button never stays locked.
                submittingState.value = false
            }
        }
        return
    }
    Uni.showFailToast("参数异常，请稍后再试")
}

private fun onDelete(
    goodsState: MutableState<GoodsAddInfo>,
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    bookIdState: MutableLongState,
    onBack: () -> Unit
) {
    Uni.hideKeyboard()
    // Only saved goods (with an id) can be deleted
    if (goodsState.value.id <= 0L) {
        return
    }
    Uni.showModal(
        content = "确定删除此商品吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm) {
            doDelete(scope, submittingState, bookIdState, goodsState, onBack)
        }
    }
}

private fun onFieldChange(goodsState: MutableState<GoodsAddInfo>, key: String, value: String) {
    updateGoods(goodsState, goodsState.value.withField(key, value))
}

private fun onOpenCodes(onNavigate: (String, Map<String, Any>) -> Unit, bookIdState: MutableLongState) {
    Uni.hideKeyboard()
    onNavigate("pages/book/fapiao/goods/codes/codes", mapOf("bookId" to bookIdState.longValue))
}

private fun onToggleDiscount(goodsState: MutableState<GoodsAddInfo>) {
    // Toggling the discount goes through setFreeType before it is stored, while the tax mark
    // toggle does not.
    goodsState.value = setFreeType(goodsState.value.copy(useDiscount = !goodsState.value.useDiscount))
}

private fun onToggleTaxMark(goodsState: MutableState<GoodsAddInfo>) {
    goodsState.value = goodsState.value.copy(taxMark = !goodsState.value.taxMark)
}

private fun onOpenTaxRatePicker(pickerState: MutableState<GoodsPickerState>) {
    openPicker(pickerState, "税率", "taxRate", taxRateItems)
}

private fun onOpenDiscountTypePicker(pickerState: MutableState<GoodsPickerState>) {
    openPicker(pickerState, "优惠政策类型", "discountType", discountTypeItems)
}

private fun onToggleFlag(flagState: MutableState<Boolean>) {
    flagState.value = !flagState.value
}

private fun onClosePicker(pickerState: MutableState<GoodsPickerState>) {
    pickerState.value = pickerState.value.copy(visible = false)
}

@Composable
fun CashbookFapiaoGoodsAddAddPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookFapiaoGoodsAddAddPage(params, onBack, onNavigate)
}
