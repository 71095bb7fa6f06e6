package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val logger = Logger("CustomerSoldSale")

@Composable
fun CashbookCustomerSoldRecordsSaleSalePage(
    soldId: Long,
    stateKey: String,
    onFinish: (() -> Unit)?,
    onNavigateChild: ((String, Map<String, Any>) -> Unit)?,
) {
    val finishAction = rememberUpdatedState(onFinish ?: {})
    val navigateAction = rememberUpdatedState(onNavigateChild ?: { _, _ -> Unit })
    val isLoading = remember { mutableStateOf(true) }
    val submitLoading = remember { mutableStateOf(false) }
    val isViewOnly = remember { mutableStateOf(false) }
    val lastPressedId = remember { mutableStateOf(0L) }
    val soldIdValue = remember { mutableStateOf(soldId) }
    val book = remember { mutableStateOf(SaleBookInfo()) }
    val sale = remember { mutableStateOf(SaleData(ownerId = userService.runtimeUserId.toString())) }
    val saleRecords = remember { mutableStateOf<List<SaleData>>(emptyList()) }
    val approvalFlows = remember { mutableStateOf<List<SaleFlowOption>>(emptyList()) }
    val approvalRecords = remember { mutableStateOf<List<SaleApprovalRecord>>(emptyList()) }
    val salesTimelineFlows = remember { mutableStateOf<List<ApprTimelineFlow>>(emptyList()) }

    fun finishPage() {
        // Clearing the stored state first stops a later visit with this key from restoring this
        // sale.
        SalePageStateStore.clear(stateKey)
        finishAction.value.invoke()
    }

    // Keeps the current sale so the page can be restored when returning from the child page.
    fun navigateChild(path: String, params: Map<String, Any>) {
        SalePageStateStore.save(stateKey, sale.value)
        navigateAction.value.invoke(path, params)
    }

    fun runtimeUserId(): Long = userService.runtimeUserId

    fun updateSale(updater: (SaleData) -> SaleData) {
        // Defaults are reapplied with the current user id after every update, so no updater has to
        // set them itself.
        sale.value = updater(sale.value).ensureDefaults(runtimeUserId())
    }

    // A new sale (saleId <= 0) is always editable; a saved one is locked only while its approval
    // status is the pending value.
    fun canEdit(): Boolean = sale.value.saleId <= 0L || sale.value.approval.status != "待审批"

    fun hasAmount(): Boolean = sale.value.allMoney.value.asDouble() > 0.0

    fun showEditBlocked() {
        if (!canEdit()) {
            Uni.showFailToast("等待审批中，无法修改")
        }
    }

    // Prefers the option id and falls back to its flow id.
    fun flowIdOf(option: SaleFlowOption): Long = if (option.id > 0L) option.id else option.flowId

    fun isAppring(): Boolean = sale.value.saleId > 0L && sale.value.approval.status == "待审批"
    fun isApplier(): Boolean = isAppring() && sale.value.ownerId == runtimeUserId().toString()

    // Whether the current user is an approver at the sale's current approval step.
    fun isApprer(): Boolean {
        if (!isAppring()) return false
        // A non-positive runtime user id never matches an approver.
        val currentUserId = runtimeUserId().takeIf { it > 0L }?.toString() ?: return false
        val flowId = sale.value.approval.flowId
        if (flowId <= 0L) return false
        // A recheckStep of zero or below counts as level 1, and any step above 2 uses level3's
        // persons.
        val level = sale.value.approval.recheckStep.coerceAtLeast(1)
        return approvalFlows.value.any { flow ->
            if (flowIdOf(flow) != flowId) return@any false
            val persons = when (level) {
                1 -> flow.level1
                2 -> flow.level2
                else -> flow.level3
            }?.persons.orEmpty()
            persons.any { it.userId == currentUserId }
        }
    }

    fun canShowDeleteAction(): Boolean = !isViewOnly.value && !isApprer()

    fun emitSaleUpdated(type: String) {
        // Fired sticky so listeners that register later still receive the update.
        EventUtil.fireSticky(
            "sold.updateSale",
            mapOf(
                "type" to type,
                "sale" to sale.value.toPayload(),
            ),
        )
        // A known soldId refreshes only its records; otherwise the full record list is reloaded.
        if (soldIdValue.value > 0L) {
            EventUtil.fire("customer.refreshRecords", mapOf("soldId" to soldIdValue.value))
            return
        }
        EventUtil.fire("customer.getRecords", emptyMap())
    }

    fun emitApprovalWaitingRefresh() {
        val waitingId = when {
            sale.value.saleId > 0L -> sale.value.saleId
            else -> soldIdValue.value
        }
        // Nothing is fired when neither the saleId nor the soldId is positive.
        if (waitingId > 0L) {
            EventUtil.fireSticky("shenpi-waiting.shenpi", mapOf("id" to waitingId))
        }
    }

    suspend fun loadFlows() {
        // Without a known book and user, flows are cleared and no request is sent.
        if (book.value.bookId <= 0L || runtimeUserId() <= 0L) {
            approvalFlows.value = emptyList()
            return
        }

        val result = runCatching {
            withContext(Dispatchers.IO) {
                httpManager.post("apprflow/getFlows", mapOf("userId" to runtimeUserId(), "bookId" to book.value.bookId))
            }
        }

        result.onSuccess { res ->
            if (res.responseStatus() == 200) {
                // Entries that cannot be converted to a flow option are dropped rather than
                // failing the whole list.
                val flows = res["data"].asAnyList().mapNotNull { it.toSaleFlowOptionOrNull() }
                approvalFlows.value = flows
            }
        }.onFailure { e ->
            logger.error("[CustomerSoldSale] load flows failed", e.message)
        }
    }
}
