package cn.valrorio.book.pages.book.fapiao.select

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val listLogger = Logger("FapiaoList")
private val emailRegex = Regex("^\\w+([-.+]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$")

private fun routeState(state: MutableState<SelectListRouteState>): SelectListRouteState {
    return state.value
}

private fun fapiaoItems(state: MutableState<List<SelectListFapiaoItem>>): List<SelectListFapiaoItem> {
    return state.value
}

private fun itemCountOrOne(state: MutableState<List<SelectListFapiaoItem>>): Int {
    // An empty list still counts as 1, e.g. 0 items gives 1 and 4 items gives 4.
    return fapiaoItems(state).size.coerceAtLeast(1)
}

private fun selectedIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun currentTitle(state: MutableState<String>): String {
    return state.value
}

private fun applyCurrent(
    state: MutableState<List<SelectListFapiaoItem>>,
                         selectedIndex: MutableIntState,
                         currentTitle: MutableState<String>,
                         index: Int
) {
    // Checked first because coerceIn(0, -1) on an empty list would throw. Instead the selection
    // resets to 0 and the default title is shown.
    if (fapiaoItems(state).isEmpty()) {
        setSelectedIndex(selectedIndex, 0)
        setCurrentTitle(currentTitle, "选择发票")
        return
    }
    // The list is known to be non-empty here, so lastIndex is at least 0. Out-of-range requests
    // are clamped, e.g. index 7 with 3 items becomes 2 and index -1 becomes 0.
    val safeIndex = index.coerceIn(0, fapiaoItems(state).lastIndex)
    setSelectedIndex(selectedIndex, safeIndex)
    setCurrentTitle(currentTitle, fapiaoItems(state)[safeIndex].navTitle())
}

private fun switchTab(
    scope: CoroutineScope,
                      state: MutableState<List<SelectListFapiaoItem>>,
                      selectedIndex: MutableIntState,
                      currentTitle: MutableState<String>,
                      pagerState: PagerState,
                      index: Int,
                      animate: Boolean = false
) {
    // Out-of-range indexes change nothing. Unlike applyCurrent, this does not clamp, so the pager
    // is never asked for a missing page.
    if (index < 0 || index >= fapiaoItems(state).size) return
    // Selection and title update at once, while the scroll runs later in the launched coroutine.
    applyCurrent(state, selectedIndex, currentTitle, index)
    scope.launch {
        if (animate) pagerState.animateScrollToPage(index) else pagerState.scrollToPage(index)
    }
}

private fun openNewInvoice(
    onPageNavigate: (String, Map<String, Any?>) -> Unit,
    routeState: MutableState<SelectListRouteState>
) {
    // Latest invoice without a control code serves as the template for the new one
    val baseItem = routeState(routeState).list.lastOrNull { it.controlCode.trim().isEmpty() }
    val params = mutableMapOf<String, Any?>(
        "bill" to routeState(routeState).bill.raw,
        "book" to routeState(routeState).book.toRouteMap(),
        "type" to routeState(routeState).type,
        "target" to routeState(routeState).target,
        "closed" to routeState(routeState).closed
    )
    // The "fapiao" key is only added when a template exists, so the edit page sees it absent
    // rather than null.
    if (baseItem != null) params["fapiao"] = baseItem.raw
    onPageNavigate("pages/book/fapiao/edit/edit", params)
}

private fun toRedInvoice(
    items: MutableState<List<SelectListFapiaoItem>>,
                         item: SelectListFapiaoItem,
                         scope: CoroutineScope,
                         selectedIndex: MutableIntState,
                         currentTitle: MutableState<String>,
                         pagerState: PagerState
) {
    val index = items.value.indexOfFirst { it.id == item.redId }
    // A redId that matches no loaded item leaves the selection and pager unchanged.
    if (index >= 0) switchTab(scope, items, selectedIndex, currentTitle, pagerState, index, true)
}

private fun doCancel(
    scope: CoroutineScope,
                     items: MutableState<List<SelectListFapiaoItem>>,
                     selectedIndex: MutableIntState,
                     routeState: MutableState<SelectListRouteState>,
                     onNavigateBack: () -> Unit
) {
    val item = items.value.getOrNull(selectedIndex(selectedIndex)) ?: return
    // This copies the item's raw fields, and userId and bookId overwrite any same-named entries.
    val requestData = item.raw.toMutableMap().apply {
        put("userId", userService.user.userId)
        put("bookId", routeState(routeState).book.bookId)
    }
    scope.launch {
        Uni.showLoading("请稍后...")
        try {
            val result = withContext(Dispatchers.IO) { sendCancelRequest(requestData) }
            Uni.hideLoading()
            if (result.responseCode() != 200) {
                Uni.showFailToast(result.responseMessage("作废失败"))
            } else {
                Uni.showSuccessToast("作废成功")
                // The success toast stays up for a second before the page closes.
                delay(1000)
                onNavigateBack()
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            listLogger.error("[FapiaoList] cancel error", e.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun onInvalid(
    items: MutableState<List<SelectListFapiaoItem>>,
                      selectedIndex: MutableIntState,
                      routeState: MutableState<SelectListRouteState>,
                      scope: CoroutineScope,
                      onNavigateBack: () -> Unit
) {
    val item = items.value.getOrNull(selectedIndex(selectedIndex)) ?: return
    // Permission is checked before the item's own state, so users without rights always see this
    // modal.
    if (!routeState(routeState).book.cancelFp) {
        Uni.showModal(content = "您暂无权限作废或红冲发票，请联系账本管理员开通权限", showCancel = false)
        return
    }
    if (item.originalId > 0) {
        Uni.showToast("该发票无法作废")
        return
    }
    val text = "发票号码${item.iNo} ${item.typeName()}发票"
    Uni.showModal(
        content = "确定作废${text}吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        onComplete = { first ->
            if (first.confirm) {
                Uni.showModal(
                    title = "⚠️",
                    content = "您确定需要作废此发票？",
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "确定"
                ) { second ->
                    if (second.confirm) doCancel(scope, items, selectedIndex, routeState, onNavigateBack)
                }
            }
        }
    )
}

private fun sendEmail(
    scope: CoroutineScope,
                      items: MutableState<List<SelectListFapiaoItem>>,
                      selectedIndex: MutableIntState,
                      routeState: MutableState<SelectListRouteState>,
                      emailValue: String
) {
    val email = emailValue.trim()
    // The address is checked after trimming, and the same trimmed value is sent.
    if (!emailRegex.matches(email)) {
        Uni.showToast("请输入正确的邮箱地址")
        return
    }
    val item = items.value.getOrNull(selectedIndex(selectedIndex)) ?: return
    val requestData = mapOf(
        "userId" to userService.user.userId,
        "bookId" to routeState(routeState).book.bookId,
        "id" to item.id,
        "email" to email
    )
    scope.launch {
        Uni.showLoading("请稍后...")
        try {
            val result = withContext(Dispatchers.IO) { sendEmailRequest(requestData) }
            Uni.hideLoading()
            if (result.responseCode() == 200) Uni.showSuccessToast("发送成功")
            else Uni.showFailToast(result.responseMessage("发送失败"))
        } catch (e: Exception) {
            Uni.hideLoading()
            listLogger.error("[FapiaoList] sendEmail error", e.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}
