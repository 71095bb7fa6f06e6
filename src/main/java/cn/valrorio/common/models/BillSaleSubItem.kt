package cn.valrorio.common.models

// ========== 销售类型子项 ==========
data class BillSaleSubItem(
    var itemId: Long = 0,
    var money: BillItemMoney = BillItemMoney(),
    var remainder: BillItemMoney = BillItemMoney(),
    var serviceCharge: BillItemMoney = BillItemMoney(),
    var payType: String = "",
    var payTypeId: Long = 0,
    var saleStatus: String = "",
    var payee: BillItemPerson = BillItemPerson(),
    var receiptDate: String = "",
    var approval: BillApprovalInfo = BillApprovalInfo(),
    var voucher: BillVoucherInfo = BillVoucherInfo()
)
