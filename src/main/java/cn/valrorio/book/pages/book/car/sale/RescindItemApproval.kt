/*
 * Rescinds one sale sub-item's approval. It posts the rescind request, resets that item's local
 * approval to "未申请", refreshes the approval records, announces the sale update, and closes the
 * page after one second. The sale's lastApproval stays "待审批" only while another item is still
 * pending. The same flag goes into both the request and the local copy, so the page and the server
 * agree.
 */
package cn.valrorio.book.pages.book.car.sale

import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import cn.valrorio.book.services.responseCode

/**
 * 撤销销售子项的审批：提交撤销请求，更新本地销售数据并刷新审批记录，
 * 成功后通知销售已更新并在短暂停留后返回上一页。
 */
suspend fun rescindItemApproval(
    item: BillSaleSubItem,
    salePageState: CarSalePageState,
    state: SaleDetailState,
    callbacks: SaleDetailCallbacks,
) {
    // The item is located by associatedItemIndex, not by item.itemId. This index decides both the
    // pending check and which entry gets reset.
    val itemIndex = salePageState.associatedItemIndex
    Uni.showLoading("正在撤销")
    try {
        // 其余子项仍有待审批时，销售单的最近审批状态保持为待审批
        val hasPendingApproval = state.sale.value.items.withIndex().any { indexedItem ->
            indexedItem.index != itemIndex && indexedItem.value.approval.status == "待审批"
        }
        val response = httpManager.post<Map<String, Any?>>(
            "bill/rescind/sale/approval",
            mapOf(
                "userId" to userService.user.userId,
                "billId" to state.billId.value,
                "bookId" to state.bookId.value,
                "saleId" to state.sale.value.saleId,
                "itemId" to item.itemId,
                "lastApproval" to if (hasPendingApproval) "待审批" else "未申请",
            ),
        )
        Uni.hideLoading()
        // On a non-200 code, the server message is shown, falling back to "撤销失败". Local data is
        // left unchanged.
        if (responseCode(response) != 200) {
            Uni.showFailToast(asString(response["msg"], "撤销失败"))
            return
        }
        // If the response data isn't a usable Long, the current saleId is kept.
        val saleId = asLong(response["data"], state.sale.value.saleId)
        applySaleMutation(
            salePageState = salePageState,
            state = state,
        ) { given ->
            given.copy(
                saleId = saleId,
                lastApproval = if (hasPendingApproval) given.lastApproval else "未申请",
                items = given.items.mapIndexed { index, subItem ->
                    if (index == itemIndex) {
                        // Zeroing the approvalId and clearing the remark makes the item look as if
                        // it was never submitted.
                        subItem.copy(
                            approval = subItem.approval.copy(
                                status = "未申请",
                                approvalId = 0L,
                                remark = "",
                            ),
                        )
                    } else {
                        subItem
                    }
                },
            )
        }
        refreshApprovalRecordsForCurrentItem(
            isAdjustPriceMode = salePageState.isAdjustPriceMode,
            state = state,
        )
        Uni.showSuccessToast("撤销成功")
        emitSaleUpdated(
            salePageState = salePageState,
            state = state,
            callbacks = callbacks,
            operation = "审批",
        )
        // The one-second pause lets the success toast show before finishPage leaves.
        delay(1000)
        finishPage(salePageState, callbacks)
    } catch (e: Exception) {
        Uni.hideLoading()
        // Cancellation is rethrown so the coroutine still stops. Any other failure ends in the
        // network toast.
        if (e is CancellationException) throw e
        saleLogger.error("[SalePage] rescind approval failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
