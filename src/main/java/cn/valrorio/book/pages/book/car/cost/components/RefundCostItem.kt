/*
 * Holds one cost entry as a mutable data class, grouping amount, remainder, payer, approval and
 * voucher parts that all have defaults.
 */
package cn.valrorio.book.pages.book.car.cost.components

/**
 * Each instance builds its own nested default objects, because Kotlin evaluates default arguments
 * on every construction.
 */
data class RefundCostItem(
    var itemId: Long = 0,
    var money: RefundNameValue = RefundNameValue(),
    var remainder: RefundNameValue = RefundNameValue(),
    var payType: String = "",
    var payTypeId: Long = 0,
    var payStatus: String = "",
    var payer: RefundPayer = RefundPayer(),
    var payDate: String = "",
    var approval: RefundApproval = RefundApproval(),
    var voucher: RefundVoucher = RefundVoucher()

)
