/*
 * Mutable sub-item of a bill cost, grouping amounts, payment details, payer, approval and voucher.
 */
package cn.valrorio.common.models

data class BillCostSubItem(
    var itemId: Long = 0,
    var money:BillItemMoney = BillItemMoney(),
    var remainder: BillItemMoney = BillItemMoney(),
    var payType:String = "",
    var payTypeId:Long = 0,
    var payStatus:String = "",
    var payer:BillItemPerson = BillItemPerson(),
    var payDate:String = "",
    var approval: BillApprovalInfo = BillApprovalInfo(),
    var voucher: BillVoucherInfo = BillVoucherInfo(),
)
