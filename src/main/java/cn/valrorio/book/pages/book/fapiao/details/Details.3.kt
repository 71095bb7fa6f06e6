package cn.valrorio.book.pages.book.fapiao.details

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.fapiao.details.components.bill.FapiaoBillInfo
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val detailsLogger = Logger("FapiaoDetails")

/**
 * Example: "a.b+c@x-y.com" matches. "a@b" does not, because the domain needs at least one dot
 * followed by a suffix.
 */
private val emailRegex = "^\\w+([-.+]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*\$".toRegex()

/**
 * onInvalid - 作废发票
 */
private fun onInvalid(
    authState: MutableState<Boolean>,
    itemsState: MutableState<List<DetailsFapiaoItem>>,
    indexState: MutableIntState,
    bookState: MutableState<DetailsBookInfo>,
    scope: CoroutineScope,
    onDone: () -> Unit,
) {
    // The auth check comes first, so an unauthorised user never reaches the permission or item
    // checks.
    if (!checkOverviewAuth(authState)) return
    val item = fapiaoItems(itemsState).getOrNull(selectedIndex(indexState))
        ?: return
    if (!bookInfo(bookState).cancelFp) {
        Uni.showModal(content = "您暂无权限作废或红冲发票，请联系账本管理员开通权限", showCancel = false)
        return
    }
    // Items with a positive originalId are refused here, before any confirmation dialog is shown.
    if (item.originalId > 0) {
        Uni.showToast("该发票无法作废")
        return
    }
    val invoiceTypeText = typeName(item)
    val tips = "发票号码${item.iNo} ${invoiceTypeText}发票"
    Uni.showModal(
        content = "确定作废${tips}吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
    ) { r1 ->
        if (r1.confirm) {
            // The void needs two confirmations in a row. doCancel runs only if both are confirmed,
            // and cancelling either one leaves the invoice unchanged.
            Uni.showModal(
                title = "⚠\uFE0F",
                content = "您确定需要作废此发票？",
                showCancel = true,
                cancelText = "取消",
                confirmText = "确定",
            ) { r2 ->
                if (r2.confirm) {
                    doCancel(scope, itemsState, indexState, bookState, onDone)
                }
            }
        }
    }
}

/**
 * 发送邮箱
 */
private fun sendEmail(
    scope: CoroutineScope,
    itemsState: MutableState<List<DetailsFapiaoItem>>,
    indexState: MutableIntState,
    bookState: MutableState<DetailsBookInfo>,
    email: String,
) {
    // The address is trimmed once, and that same trimmed value is both validated and sent.
    val trimmed = email.trim()
    if (!emailRegex.matches(trimmed)) {
        Uni.showToast("请输入正确的邮箱地址")
        return
    }
    // The selected item is read again when sending, so it follows the current index. If nothing is
    // selected, the method returns silently with no request.
    val item = fapiaoItems(itemsState).getOrNull(selectedIndex(indexState)) ?: return
    val data = mapOf<String, Any>(
        "userId" to getUserService().user.userId,
        "bookId" to bookInfo(bookState).bookId,
        "id" to item.id,
        "email" to trimmed,
    )
    scope.launch {
        Uni.showLoading("请稍后...")
        try {
            // Only the request runs on the IO dispatcher. The loading overlay and toasts stay on
            // the scope's dispatcher.
            val result = withContext(Dispatchers.IO) { postEmail(data) }
            // The overlay is hidden before the result toast or modal, so the two never overlap.
            Uni.hideLoading()
            if (responseCode(result) == 200) {
                Uni.showSuccessToast("发送成功")
            } else {
                Uni.showFailToast(responseMessage(result, "发送失败"))
            }
        } catch (e: Exception) {
            // The overlay must also be hidden on failure, or it stays over the page after an
            // exception.
            Uni.hideLoading()
            detailsLogger.error("[FapiaoDetails] sendEmail error", e.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * onSend - 发送邮箱
 */
private fun onSend(
    scope: CoroutineScope,
    itemsState: MutableState<List<DetailsFapiaoItem>>,
    indexState: MutableIntState,
    bookState: MutableState<DetailsBookInfo>,
) {
    // Typed input is capped at 50 characters by maxLength.
    Uni.showModal(
        title = "接收发票邮箱地址",
        content = "",
        showCancel = true,
        cancelText = "取消",
        confirmText = "发送",
        editable = true,
        placeholderText = "请输入接收邮箱地址",
        maxLength = 50,
    ) { r ->
        if (r.confirm) {
            sendEmail(scope, itemsState, indexState, bookState, r.content)
        }
    }
}

/**
 * 执行打印
 */
private fun doPrint(
    scope: CoroutineScope,
    itemsState: MutableState<List<DetailsFapiaoItem>>,
    indexState: MutableIntState,
    bookState: MutableState<DetailsBookInfo>,
) {
    val item = fapiaoItems(itemsState).getOrNull(selectedIndex(indexState)) ?: return
    val data = mapOf(
        "userId" to getUserService().user.userId,
        "bookId" to bookInfo(bookState).bookId,
        "id" to item.id,
    )
    scope.launch {
        Uni.showLoading("请稍后...")
        try {
            val result = withContext(Dispatchers.IO) { postPrint(data) }
            Uni.hideLoading()
            if (responseCode(result) == 200) {
                Uni.showToast("正在打印...")
            } else {
                Uni.showModal(
                    title = "开票宝提示",
                    content = responseMessage(result, "打印失败，请稍后再试"),
                    showCancel = false,
                )
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            detailsLogger.error("[FapiaoDetails] doPrint error", e.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * onPrint - 打印发票
 */
private fun onPrint(
    itemsState: MutableState<List<DetailsFapiaoItem>>,
    indexState: MutableIntState,
    bookState: MutableState<DetailsBookInfo>,
    scope: CoroutineScope,
) {
    val item = fapiaoItems(itemsState).getOrNull(selectedIndex(indexState)) ?: return
    // Printing depends on the book's printFp flag. Unlike voiding, it skips checkOverviewAuth.
    if (!bookInfo(bookState).printFp) {
        Uni.showModal(content = "您暂无权限打印发票，请联系账本管理员开通权限", showCancel = false)
        return
    }
    // A non-blank invoice field blocks printing. The message sends the user to the desktop client
    // instead.
    if (item.invoice.trim().isNotEmpty()) {
        Uni.showModal(content = "该发票是电子发票一般不需要打印，如需打印请登录车商记电脑端打印", showCancel = false)
        return
    }
    Uni.showModal(
        content = "请确定发票打印机上准备打印的纸质发票号码是${item.iNo}吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
    ) { r ->
        if (r.confirm) {
            doPrint(scope, itemsState, indexState, bookState)
        }
    }
}

/**
 * onBill - 跳转到修改车辆页
 */
private fun onBill(
    navigateTo: (String, Map<String, Any>) -> Unit,
    authState: MutableState<Boolean>,
    billState: MutableState<FapiaoBillInfo>,
) {
    if (!checkOverviewAuth(authState)) return
    navigateTo(
        "pages/book/car/create/create",
        mapOf("title" to "修改车辆", "bill" to toRouteMap(billInfo(billState))),
    )
}

/**
 * 点击 Tab
 */
private fun onTabSelected(
    scope: CoroutineScope,
    itemsState: MutableState<List<DetailsFapiaoItem>>,
    indexState: MutableIntState,
    tabIndexState: MutableState<String>,
    pagerState: PagerState,
    index: Int,
) {
    switchTab(scope, itemsState, indexState, tabIndexState, pagerState, index, true)
}
