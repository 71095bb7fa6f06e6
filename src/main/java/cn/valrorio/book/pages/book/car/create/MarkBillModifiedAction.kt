/*
 * Adapts markBillModified into a no-argument callback that holds the service and the modified
 * flag, so UI handlers can call it directly.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.BillService

/** 构造时绑定服务和修改标记；调用时将账单标记为已修改。 */
class MarkBillModifiedAction(
    private val billService: BillService,
    private val isModifyBill: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        markBillModified(billService, isModifyBill)
    }
}
