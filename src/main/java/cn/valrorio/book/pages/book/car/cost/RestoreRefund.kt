/*
 * Restores a refunded cost item with one POST to bill/restore/cost/item and then updates local
 * state. On response code 200 it zeroes the item's refund fields through mutateCost, calls
 * emitCostUpdated and closes the page after one second. Any other code, or any exception other
 * than cancellation, leaves local state as it was and shows a failure toast.
 */
package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import cn.valrorio.book.services.responseCode

internal suspend fun runCostPageRestoreRefund(
    billIdState: MutableState<Long>,
    currentCostState: MutableState<CommonCostItem>,
    bookIdState: MutableState<Long>,
    isRefundState: Boolean,
    costList: MutableState<List<CommonCostItem>>,
    refundCostListState: MutableState<CommonCostItem>,
    isUptState: MutableState<Boolean>,
    fromCarId: Int,
    typeCommon: String,
    costListLegacy: List<CommonCostItem>,
    cacheKey: String,
    onBack: State<() -> Unit>
) {
    Uni.showLoading("正在还原")
    try {
        val currBillId = billIdState.value
        val currCostId = currentCostState.value.costId
        // Only the current item's costId is sent, wrapped in a one-element list; a response that
        // is not a Map throws on the cast and lands in the generic catch.
        val responseMap = httpManager.post(
            "bill/restore/cost/item",
            mapOf(
                "billId" to currBillId,
                "costList" to listOf(currCostId),
                "userId" to userService.user.userId,
                "bookId" to bookIdState.value
            )
        ) as Map<*, *>

        // Hidden here so that both result branches go on without the spinner; the catch blocks
        // hide it again for failures.
        Uni.hideLoading()
        if (responseCode(responseMap) == 200) {
            mutateCost(
                isRefundState,
                currentCostState,
                bookIdState,
                costList,
                refundCostListState,
                isUptState
            ) { item ->
                // Reset the refund fields of the restored cost
                item.copy(refundAmount = 0.0, refundId = 0L)
            }
            isUptState.value = false
            Uni.showSuccessToast("还原成功")
            emitCostUpdated(
                fromCarId,
                typeCommon,
                costListLegacy,
                billIdState,
                bookIdState,
                currentCostState,
                "还原"
            )
            // If the coroutine is cancelled during this pause, finishPage is skipped and the
            // cancellation is rethrown below.
            delay(1000)
            finishPage(cacheKey, onBack)
        } else {
            val toastMsg = asString(responseMap["msg"], "还原失败")
            Uni.showFailToast(toastMsg)
        }
    } catch (e: CancellationException) {
        // This catch must come before the Exception catch because CancellationException is a
        // subclass of Exception; rethrowing lets cancellation propagate instead of showing the
        // network toast.
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        Uni.hideLoading()
        costLogger.error("[CostPage] restore refund failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
