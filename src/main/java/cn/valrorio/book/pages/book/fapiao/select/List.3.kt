package cn.valrorio.book.pages.book.fapiao.select

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val listLogger = Logger("FapiaoList")

private fun onSend(
    scope: CoroutineScope,
    items: MutableState<List<SelectListFapiaoItem>>,
    selectedIndex: MutableIntState,
    routeState: MutableState<SelectListRouteState>,
) {
    Uni.showModal(
        title = "接收发票邮箱地址",
        content = "",
        showCancel = true,
        cancelText = "取消",
        confirmText = "发送",
        editable = true,
        placeholderText = "请输入接收邮箱地址",
        maxLength = 50
    ) { result ->
        if (result.confirm) {
            sendEmail(scope, items, selectedIndex, routeState, result.content)
        }
    }
}

private fun doPrint(
    scope: CoroutineScope,
    items: MutableState<List<SelectListFapiaoItem>>,
    selectedIndex: MutableIntState,
    routeState: MutableState<SelectListRouteState>,
) {
    // An empty list or an out-of-range selection yields null here, and the print request is
    // skipped without any message.
    val item = itemsOf(items).getOrNull(selectedIndexOf(selectedIndex)) ?: return
    val requestData = mapOf(
        "userId" to userService.user.userId,
        "bookId" to routeStateOf(routeState).book.bookId,
        "id" to item.id,
    )
    scope.launch {
        Uni.showLoading("请稍后...")
        try {
            // The request runs on the IO dispatcher; the loading, toast and modal calls after it
            // run back on the scope's own dispatcher.
            val data = withContext(Dispatchers.IO) {
                doPrintResponse(requestData)
            }
            // The loading dialog is hidden on both the result and exception paths before any toast
            // or modal, so it never stays open.
            Uni.hideLoading()
            // Only code 200 counts as success; any other code shows the server message or the
            // fallback text.
            if (responseCode(data) == 200) {
                Uni.showToast("正在打印...")
            } else {
                Uni.showModal(
                    title = "开票宝提示",
                    content = responseMessage(data, "打印失败，请稍后再试"),
                    showCancel = false
                )
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            listLogger.error("[FapiaoList] doPrint error", e.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun onPrint(
    items: MutableState<List<SelectListFapiaoItem>>,
    selectedIndex: MutableIntState,
    routeState: MutableState<SelectListRouteState>,
    scope: CoroutineScope,
) {
    val item = itemsOf(items).getOrNull(selectedIndexOf(selectedIndex)) ?: return
    if (!routeStateOf(routeState).book.printFp) {
        Uni.showModal(content = "您暂无权限打印发票，请联系账本管理员开通权限", showCancel = false)
        return
    }
    // Any non-blank invoice value blocks printing, and the modal treats such an item as
    // electronic.
    if (item.invoice.trim().isNotEmpty()) {
        Uni.showModal(content = "该发票是电子发票一般不需要打印，如需打印请登录车商记电脑端打印", showCancel = false)
        return
    }
    Uni.showModal(
        content = "请确定发票打印机上准备打印的纸质发票号码是${item.iNo}吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm) {
            // doPrint looks up the selection again at confirm time, so it prints whichever item is
            // selected then.
            doPrint(scope, items, selectedIndex, routeState)
        }
    }
}

internal fun onTabSelected(
    scope: CoroutineScope,
    items: MutableState<List<SelectListFapiaoItem>>,
    selectedIndex: MutableIntState,
    tab: MutableState<String>,
    pagerState: PagerState,
    index: Int,
) {
    switchTab(scope, items, selectedIndex, tab, pagerState, index, true)
}

@Composable
fun CashbookFapiaoSelectListPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookFapiaoSelectListPage(params = params, onBack = onBack, onNavigate = onNavigate)
}
