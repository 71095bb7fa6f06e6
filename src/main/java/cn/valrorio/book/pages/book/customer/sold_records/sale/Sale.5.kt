package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.ApprFlowController
import cn.valrorio.common.components.ApprFlowShowOptions
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun applySelectedItem(sale: MutableState<SaleData>, result: Any?) {
    val data = result.asMap() ?: emptyMap()
    // Tries itemName, then name, then value; a blank result leaves the current name unchanged.
    val name = data["itemName"].asString(data["name"].asString(data["value"].asString())).trim()
    if (name.isNotBlank()) {
        sale.updateSale { it.copy(name = name) }
    }
}

private fun openItemSelector(
    focusManager: FocusManager,
    event: String,
    sale: MutableState<SaleData>,
    book: MutableState<SaleBookInfo>,
    selectEvent: State<(String, Map<String, Any?>) -> Unit>,
) {
    focusManager.clearFocus()
    Uni.hideKeyboard()
    if (!sale.canEdit()) {
        sale.showEditBlocked()
        return
    }
    // A nonzero saleId means the sale is already saved, so its name is fixed.
    if (sale.saleOf().saleId != 0L) {
        Uni.showToast("已保存项目不能再变更名称，如果是记错了请删除后重新记账")
        return
    }
    navigateChild(
        event,
        sale,
        selectEvent,
        "pages/book/common/custom/items",
        mapOf(
            "title" to "选择收入项目",
            "type" to "soldSale",
            "event" to event,
            "callbackId" to event,
            "book" to book.bookOf().toRouteMap(),
            "curItem" to sale.saleOf().name,
            "curItemId" to 0,
            "contains" to ""
        )
    )
}

private fun onPriceChange(sale: MutableState<SaleData>, value: String) {
    if (!sale.canEdit()) return
    // Price keeps up to 2 decimals and count up to 1, and either change recomputes the amount.
    val cleaned = value.cleanDecimal(2)
    sale.updateSale { it.copy(price = cleaned).recalculateAmount() }
}

private fun onCountChange(sale: MutableState<SaleData>, value: String) {
    if (!sale.canEdit()) return
    val cleaned = value.cleanDecimal(1)
    sale.updateSale { it.copy(count = cleaned).recalculateAmount() }
}

private fun onAmountChange(sale: MutableState<SaleData>, value: String) {
    if (!sale.canEdit()) return
    // Zero or negative input shows "0" but stores an empty value, and resetApprovalWhenNoAmount
    // then runs on the result.
    val amount = value.cleanDecimal(2).asDouble()
    sale.updateSale {
        it.copy(
            amount = SaleMoneyInfo(
                show = if (amount > 0) formatAmount(amount) else "0",
                value = if (amount > 0) normalizeNumberText(amount, 2) else ""
            )
        ).resetApprovalWhenNoAmount()
    }
}

private fun toggleApproval(
    focusManager: FocusManager,
    approvalManager: ApprFlowController,
    sale: MutableState<SaleData>,
    scope: CoroutineScope,
    loadFlowAndRecords: suspend () -> Unit,
    book: MutableState<SaleBookInfo>,
) {
    focusManager.clearFocus()
    Uni.hideKeyboard()
    if (!sale.hasAmount()) {
        Uni.showToast("请输入总金额")
        return
    }
    // Only the sale's owner may apply or revoke, compared as strings against the runtime user id.
    if (sale.saleOf().ownerId != runtimeUserId().toString()) {
        Uni.showToast(if (sale.isAppring()) "只允许原记账人撤销申请报销" else "只允许原记账人申请报销")
        return
    }
    // While approval is in progress, only the applier may revoke, and only after confirming; the
    // reload runs in scope because the modal callback can't suspend.
    if (sale.isAppring()) {
        if (!sale.isApplier()) {
            Uni.showFailToast("等待审批中，无法修改")
            return
        }
        Uni.showModal(
            title = "提示",
            content = "等待审批中，确定撤销申请报销吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定"
        ) { res ->
            if (res.confirm) {
                scope.launch { loadFlowAndRecords() }
            }
        }
        return
    }
    // A status of 待审批 that is not yet in approval toggles back to 未申请 and drops the chosen flow.
    if (sale.saleOf().approval.status == "待审批") {
        sale.updateSale {
            it.copy(
                approval = it.approval.copy(status = "未申请", flowId = 0L, flowName = "")
            )
        }
        return
    }
    // apprId 0 opens a new application, preselecting any flow chosen earlier.
    approvalManager.show(
        ApprFlowShowOptions(
            apprId = 0,
            accountBookId = book.bookOf().bookId.toInt(),
            submitUserId = runtimeUserId().toInt(),
            defaultFlowId = sale.saleOf().approval.flowId.toInt(),
            onConfirm = { flow ->
                sale.updateSale {
                    it.copy(
                        approval = it.approval.copy(
                            status = "待审批",
                            flowId = flow.flowId,
                            flowName = flow.flowName,
                            submitTime = currentDateTime()
                        ),
                        // Keep an earlier real approval status, otherwise mark it as pending.
                        lastApproval = it.lastApproval.ifBlank { "未申请" }.takeIf { it != "未申请" } ?: "待审批"
                    )
                }
            }
        )
    )
}

private suspend fun reloadFlowAndRecords(
    loading: MutableState<Boolean>,
    book: MutableState<SaleBookInfo>,
    flows: MutableState<List<SaleFlowOption>>,
    reloading: MutableState<Boolean>,
    sale: MutableState<SaleData>,
    approvals: MutableState<List<SaleApprovalRecord>>,
    flowOps: MutableState<List<ApprTimelineFlow>>,
) {
    loading.setLoading(true)
    // The finally block clears loading even if one of the loads throws.
    try {
        book.loadFlows(flows)
        reloading.loadApprovalRecords(sale, book, approvals)
        reloading.loadTimelineRecords(sale, book, flowOps)
    } finally {
        loading.setLoading(false)
    }
}
