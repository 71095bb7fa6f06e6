package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Saves one sale through the add or modify endpoint, chosen by isAdd. The sale goes to the server
 * as a one-element saleList.
 */
private fun saveRemote(
    scope: CoroutineScope,
    isAdd: MutableState<Boolean>,
    soldId: MutableState<Long>,
    cstId: MutableState<Long>,
    book: MutableState<SaleBookInfo>,
    sale: MutableState<SaleData>,
    itemCallbackId: String,
    latestOnBack: State<() -> Unit>
) {
    val api = if (isAdd.value) "customer/sold/addSale" else "customer/sold/modifySale"
    scope.launch {
        try {
            Uni.showLoading("请稍候...")
            val request = mapOf(
                "soldId" to soldId.value,
                "cstId" to cstId.value,
                "userId" to runtimeUserId(),
                "bookId" to book.value.bookId,
                "saleList" to listOf(toPayload(sale.value))
            )
            val response = withContext(Dispatchers.IO) { requestSave(api, request) }
            // Loading is hidden before the status check so that it also closes on the failure
            // return. The catch block hides it for thrown errors.
            Uni.hideLoading()
            if (response.responseStatus() != 200) {
                Uni.showFailToast(response.responseMsg("保存失败"))
                return@launch
            }

            val newSaleId = response["data"].asLong()
            // The saleId is replaced only when the server returns a positive id. Otherwise the
            // existing id is kept.
            if (newSaleId > 0L) {
                updateSale(sale) { data ->
                    data.copy(saleId = newSaleId)
                }
            }

            Uni.showSuccessToast(if (isAdd.value) "保存成功" else "修改成功")
            // The update is emitted before the page closes, so the listener receives the saved
            // sale, including any new saleId.
            emitSaleUpdated(sale, soldId, if (isAdd.value) "新增" else "修改")
            finishPage(itemCallbackId, latestOnBack)
        } catch (error: Exception) {
            Uni.hideLoading()
            logger.error("[CustomerSoldSale] save failed", error.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun onSaveTap(
    manager: FocusManager,
    sale: MutableState<SaleData>,
    soldId: MutableState<Long>,
    isAdd: MutableState<Boolean>,
    itemCallbackId: String,
    latestOnBack: State<() -> Unit>,
    scope: CoroutineScope,
    cstId: MutableState<Long>,
    book: MutableState<SaleBookInfo>
) {
    manager.clearFocus()
    Uni.hideKeyboard()
    // Repeated taps on the same key within 3000 ms are dropped, which prevents duplicate saves.
    if (!Uni.guardClick(3000, "customer_sold_sale_save")) return

    if (isAppring(sale)) {
        Uni.showFailToast("等待审批中，无法修改")
        return
    }
    // When lastApproval is "未申请", the approval time is stamped before the sale is saved or handed
    // back.
    if (sale.value.lastApproval == "未申请") {
        updateSale(sale) { data ->
            data.copy(
                approval = data.approval.copy(time = currentDateTime())
            )
        }
    }
    // If soldId is not positive, nothing is sent to the server. The sale is only emitted locally
    // and the page closes.
    if (soldId.value <= 0L) {
        emitSaleUpdated(sale, soldId, if (isAdd.value) "新增" else "修改")
        finishPage(itemCallbackId, latestOnBack)
        return
    }
    saveRemote(scope, isAdd, soldId, cstId, book, sale, itemCallbackId, latestOnBack)
}

private fun confirmDeleteSale(
    isDeletable: MutableState<Boolean>,
    sale: MutableState<SaleData>,
    flowOptions: MutableState<List<SaleFlowOption>>,
    scope: CoroutineScope,
    itemCallbackId: String,
    latestOnBack: State<() -> Unit>,
    soldId: MutableState<Long>,
    cstId: MutableState<Long>,
    book: MutableState<SaleBookInfo>
) {
    if (!canShowDeleteAction(isDeletable, sale, flowOptions)) return
    Uni.showModal(
        title = "提示",
        content = "确定删除${sale.value.name}吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm == true) {
            scope.launch {
                deleteSaleRemote(isDeletable, itemCallbackId, latestOnBack, sale, soldId, cstId, book)
            }
        }
    }
}

private fun handleApproval(
    sale: MutableState<SaleData>,
    flowOptions: MutableState<List<SaleFlowOption>>,
    soldId: MutableState<Long>,
    scope: CoroutineScope,
    cstId: MutableState<Long>,
    book: MutableState<SaleBookInfo>,
    itemCallbackId: String,
    latestOnBack: State<() -> Unit>,
    tip: String
) {
    if (!isApprer(sale, flowOptions)) {
        Uni.showToast("您暂无审批权限")
        return
    }
    // Approval needs both a positive saleId and a positive soldId.
    if (sale.value.saleId <= 0L || soldId.value <= 0L) {
        Uni.showFailToast("审批数据异常")
        return
    }

    Uni.showModal(
        title = "提示",
        content = "确定$tip吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm == true) {
            scope.launch {
                approveRemote(tip, soldId, cstId, book, sale, itemCallbackId, latestOnBack)
            }
        }
    }
}

private val logger = Logger("CustomerSoldSale")
