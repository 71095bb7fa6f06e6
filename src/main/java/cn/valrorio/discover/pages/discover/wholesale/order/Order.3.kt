package cn.valrorio.discover.pages.discover.wholesale.order

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.pages.discover.wholesale.common.whLong
import cn.valrorio.discover.pages.discover.wholesale.common.whText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These limits count UTF-16 characters, as String.length does, so each Chinese character counts as
 * one.
 */
private const val ORDER_AMOUNT_MAX_CHARS = 12
private const val ORDER_SHORT_REMARK_MAX_CHARS = 10
private const val ORDER_LONG_REMARK_MAX_CHARS = 1000
private const val ORDER_REMARK_MAX_CHARS = 200

// Action handlers
private fun onEvaluateClick(isWholesale: Boolean, onOpenChildPage: (String, Map<String, Any?>) -> Unit, order: Map<String, Any?>) {
    // The role picks both the target page and the key the order travels under: "applier" for
    // wholesale, "handler" otherwise. The receiving page must read the matching key.
    val url = if (isWholesale) "pages/discover/wholesale/kaopu/kaopu" else "pages/discover/wholesale/fuwu/fuwu"
    val params = if (isWholesale) mapOf("title" to "TA的靠谱评分", "applier" to order)
                 else mapOf("title" to "TA的诚信/服务评分", "handler" to order)
    onOpenChildPage(url, params)
}

/**
 * This handler forwards the order state so the chat flow can read or update it.
 */
private fun onChatClick(onOpenChildPage: (String, Map<String, Any?>) -> Unit, order: Map<String, Any?>, orderStatus: MutableState<Map<String, Any?>>) {
    openChat(onOpenChildPage, order, orderStatus)
}

private fun onCallPhone(order: Map<String, Any?>) {
    val phone = whText(order, "phone")
    // A missing or blank phone shows a toast instead of starting a call with an empty number.
    if (phone.isBlank()) Uni.showToast("暂无联系电话")
    else Uni.makePhoneCall(phone)
}

private fun onOpenDetails(onOpenChildPage: (String, Map<String, Any?>) -> Unit, order: MutableState<Map<String, Any?>>) {
    val o = order.value
    // The whole order map is passed along with its id, and "tosignature" is fixed to "0" for this
    // entry point.
    onOpenChildPage("pages/discover/wholesale/details/details", mapOf("car" to o, "id" to whLong(o, "id"), "tosignature" to "0"))
}

private fun onSignContract(
    onOpenChildPage: (String, Map<String, Any?>) -> Unit,
    isBuyer: Boolean,
    isSeller: Boolean,
    isAgreed: Boolean,
    scope: CoroutineScope,
    showRejectDialog: MutableState<Boolean>,
    orderStatus: MutableState<Boolean>,
    isOwner: MutableState<Boolean>,
    order: MutableState<Map<String, Any?>>,
    isSigned: MutableState<Boolean>,
    orderId: Long,
    isEvaluated: MutableState<Boolean>,
    checked: MutableState<Boolean>,
    docName: MutableState<String>,
    showContract: MutableState<Boolean>
) = navigateContract(onOpenChildPage, isBuyer, isSeller, isAgreed, scope, showRejectDialog, orderStatus, isOwner, order, isSigned, orderId, isEvaluated, checked, docName, showContract, toContract = true)

// Keeps only digits and the decimal point.
private fun onAmountChanged(enabled: Boolean, amount: MutableState<String>, value: String) {
    // The length limit applies to the raw input before filtering. A paste longer than 12
    // characters is ignored as a whole, not cut short, and the field keeps its old value. Several
    // dots can pass the filter, so the text is not guaranteed to be a well-formed number.
    if (enabled && value.length <= ORDER_AMOUNT_MAX_CHARS) amount.value = value.filter { it.isDigit() || it == '.' }
}

private fun onShortTextChanged(enabled: Boolean, device: MutableState<String>, value: String) {
    // Input beyond 10 characters is rejected whole, and nothing changes while the field is
    // disabled.
    if (enabled && value.length <= ORDER_SHORT_REMARK_MAX_CHARS) device.value = value
}

private fun onLongTextChanged(enabled: Boolean, state: MutableState<String>, value: String) {
    // The same whole-input rejection applies here, with a 1000 character limit.
    if (enabled && value.length <= ORDER_LONG_REMARK_MAX_CHARS) state.value = value
}

/**
 * This flips the current value, so two quick calls cancel each other out.
 */
private fun onToggleFlag(flag: MutableState<Boolean>) { flag.value = !flag.value }

private fun onFlagChanged(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }

/**
 * Agreeing shares the toContract = true path with signing, so both open the contract flow with
 * identical state.
 */
private fun onContractAgreed(
    onOpenChildPage: (String, Map<String, Any?>) -> Unit,
    isBuyer: Boolean,
    isSeller: Boolean,
    isAgreed: Boolean,
    scope: CoroutineScope,
    showRejectDialog: MutableState<Boolean>,
    orderStatus: MutableState<Boolean>,
    isOwner: MutableState<Boolean>,
    order: MutableState<Map<String, Any?>>,
    isSigned: MutableState<Boolean>,
    orderId: Long,
    isEvaluated: MutableState<Boolean>,
    checked: MutableState<Boolean>,
    docName: MutableState<String>,
    showContract: MutableState<Boolean>
) = navigateContract(onOpenChildPage, isBuyer, isSeller, isAgreed, scope, showRejectDialog, orderStatus, isOwner, order, isSigned, orderId, isEvaluated, checked, docName, showContract, toContract = true)

/**
 * Declining, cancelling and rejecting all reach the same navigation with toContract = false. They
 * differ only in which button calls them.
 */
private fun onContractDeclined(
    onOpenChildPage: (String, Map<String, Any?>) -> Unit,
    isBuyer: Boolean,
    isSeller: Boolean,
    isAgreed: Boolean,
    scope: CoroutineScope,
    showRejectDialog: MutableState<Boolean>,
    orderStatus: MutableState<Boolean>,
    isOwner: MutableState<Boolean>,
    order: MutableState<Map<String, Any?>>,
    isSigned: MutableState<Boolean>,
    orderId: Long,
    isEvaluated: MutableState<Boolean>,
    checked: MutableState<Boolean>,
    docName: MutableState<String>,
    showContract: MutableState<Boolean>
) = navigateContract(onOpenChildPage, isBuyer, isSeller, isAgreed, scope, showRejectDialog, orderStatus, isOwner, order, isSigned, orderId, isEvaluated, checked, docName, showContract, toContract = false)

private fun onContractCancelled(
    onOpenChildPage: (String, Map<String, Any?>) -> Unit,
    isBuyer: Boolean,
    isSeller: Boolean,
    isAgreed: Boolean,
    scope: CoroutineScope,
    showRejectDialog: MutableState<Boolean>,
    orderStatus: MutableState<Boolean>,
    isOwner: MutableState<Boolean>,
    order: MutableState<Map<String, Any?>>,
    isSigned: MutableState<Boolean>,
    orderId: Long,
    isEvaluated: MutableState<Boolean>,
    checked: MutableState<Boolean>,
    docName: MutableState<String>,
    showContract: MutableState<Boolean>
) = navigateContract(onOpenChildPage, isBuyer, isSeller, isAgreed, scope, showRejectDialog, orderStatus, isOwner, order, isSigned, orderId, isEvaluated, checked, docName, showContract, toContract = false)

private fun onOpenRejectDialog(showDialog: MutableState<Boolean>) { showDialog.value = true }

private fun onContractRejected(
    onOpenChildPage: (String, Map<String, Any?>) -> Unit,
    isBuyer: Boolean,
    isSeller: Boolean,
    isAgreed: Boolean,
    scope: CoroutineScope,
    showRejectDialog: MutableState<Boolean>,
    orderStatus: MutableState<Boolean>,
    isOwner: MutableState<Boolean>,
    order: MutableState<Map<String, Any?>>,
    isSigned: MutableState<Boolean>,
    orderId: Long,
    isEvaluated: MutableState<Boolean>,
    checked: MutableState<Boolean>,
    docName: MutableState<String>,
    showContract: MutableState<Boolean>
) = navigateContract(onOpenChildPage, isBuyer, isSeller, isAgreed, scope, showRejectDialog, orderStatus, isOwner, order, isSigned, orderId, isEvaluated, checked, docName, showContract, toContract = false)

/**
 * Both cancel paths use the same confirm prompt and success text. Only the action run after
 * confirmation differs.
 */
private fun onCancelOrder(orderId: Long, orderStatus: MutableState<Boolean>, scope: CoroutineScope, onBack: () -> Unit) =
    executeAction(scope, onBack, "确定取消此订单吗？", "已取消") {
        cancelOrderAction(orderId, orderStatus)
    }

private fun onCancelOrderConfirm(orderId: Long, orderStatus: MutableState<Boolean>, scope: CoroutineScope, onBack: () -> Unit) =
    executeAction(scope, onBack, "确定取消此订单吗？", "已取消") {
        cancelOrderConfirmAction(orderId, orderStatus)
    }

/**
 * Success and failure differ only in the result label passed to the evaluation page.
 */
private fun onEvaluationSuccess(
    onOpenChildPage: (String, Map<String, Any?>) -> Unit,
    isBuyer: Boolean,
    order: MutableState<Map<String, Any?>>,
    isEvaluated: MutableState<Boolean>
) = openEvaluation(onOpenChildPage, isBuyer, order, isEvaluated, "成功")

private fun onEvaluationFailure(
    onOpenChildPage: (String, Map<String, Any?>) -> Unit,
    isBuyer: Boolean,
    order: MutableState<Map<String, Any?>>,
    isEvaluated: MutableState<Boolean>
) = openEvaluation(onOpenChildPage, isBuyer, order, isEvaluated, "失败")

private fun onDismissDialog(flag: MutableState<Boolean>) { flag.value = false }

@Composable
private fun RemarkField(remark: MutableState<String>) {
    // Edits that would go past 200 characters are dropped whole rather than truncated, so a long
    // paste changes nothing.
    OutlinedTextField(value = remark.value, onValueChange = { if (it.length <= ORDER_REMARK_MAX_CHARS) remark.value = it },
        minLines = 3, placeholder = { Text("请填写拒签原因") })
}

@Composable
private fun RejectButton(scope: CoroutineScope, orderId: Long, orderStatus: MutableState<Boolean>, onBack: () -> Unit, rejectReason: MutableState<String>, showRejectDialog: MutableState<Boolean>) {
    TextButton(onClick = { onRejectConfirm(scope, rejectReason, showRejectDialog, onBack, orderId, orderStatus) }) { Text("提交") }
}

private fun onRejectConfirm(scope: CoroutineScope, rejectReason: MutableState<String>, showDialog: MutableState<Boolean>, onBack: () -> Unit, orderId: Long, orderStatus: MutableState<Boolean>) {
    // The blank check runs before the dialog is hidden, so an empty or whitespace-only reason
    // leaves the dialog open with its text kept for editing.
    if (rejectReason.value.isBlank()) { Uni.showToast("请填写拒签原因"); return }
    // The dialog is hidden first and the request then runs in the coroutine. The submit button is
    // gone while the reject call is in flight.
    showDialog.value = false
    scope.launch { rejectOrderAction(onBack, orderId, orderStatus, rejectReason) }
}

@Composable
private fun CloseButton(showRejectDialog: MutableState<Boolean>) {
    TextButton(onClick = { onCloseClick(showRejectDialog) }) { Text("关闭") }
}

private fun onCloseClick(showDialog: MutableState<Boolean>) { showDialog.value = false }
