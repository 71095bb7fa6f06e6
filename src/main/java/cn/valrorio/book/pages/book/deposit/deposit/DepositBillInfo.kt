/*
 * Holds a deposit bill's id, carSystem and img, each with a default.
 */
package cn.valrorio.book.pages.book.deposit.deposit

internal data class DepositBillInfo(
    val billId: Long = 0L,
    val carSystem: String = "",
    val img: String = "",
)
