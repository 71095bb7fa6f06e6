/*
 * Mutable holder for one refund sale entry, grouping money, remainder and service charge as
 * name-value objects with payee, approval and voucher sub-objects; every field has a default, so
 * it can be built empty.
 */
package cn.valrorio.book.pages.book.car.sale.components

data class RefundSaleItem(
    var itemId: Long = 0,
    var money: RefundNameValue = RefundNameValue(),
    var remainder: RefundNameValue = RefundNameValue(),
    var serviceCharge: RefundNameValue = RefundNameValue(),
    var payType: String = "",
    var payTypeId: Long = 0,
    var saleStatus: String = "",
    var payee: RefundPayee = RefundPayee(),
    var receiptDate: String = "",
    var approval: RefundApproval = RefundApproval(),
    var voucher: RefundVoucher = RefundVoucher(),
)
