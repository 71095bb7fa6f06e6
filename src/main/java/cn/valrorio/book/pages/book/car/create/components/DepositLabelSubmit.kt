/*
 * Sends the current deposit label for one bill to the bill service, together with the selected
 * person's name and user id.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.BillService
import cn.valrorio.common.utils.Uni

internal suspend fun submitDepositLabel(
    billService: BillService,
    selected: DepositPersonState,
    billId: Long,
    currentDepositLabel: MutableState<String>
) {
    val isSuccess = billService.submitDeposit(
        currentDepositLabel.value,
        selected.name,
        selected.userId,
        billId
    )

    // Only failure gets feedback; on success nothing is shown and the label state is left
    // unchanged.
    if (!isSuccess) {
        Uni.showFailToast("修改失败")
    }
}
