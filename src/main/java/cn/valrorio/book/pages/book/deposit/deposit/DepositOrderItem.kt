/*
 * Holds one deposit order record: an id, text fields for status, fee, payer, trade and merchant
 * details, and its attached bill info.
 */
package cn.valrorio.book.pages.book.deposit.deposit

/**
 * Every property has a default, so an instance can be built with no arguments.
 */
internal data class DepositOrderItem(
    val id            : Long    = 0L,
    val status        : String  = "",
    val totalFee      : String  = "",
    val payName       : String  = "",
    val payPhone      : String  = "",
    val payPortrait   : String  = "",
    val product       : String  = "",
    val orderNumber   : String  = "",
    val tradeNumber   : String  = "",
    val tradeTime     : String  = "",
    val payType       : String  = "",
    val mchName       : String  = "",
    val tradeStatus   : String  = "",
    val bill          : DepositBillInfo = DepositBillInfo(),
)
