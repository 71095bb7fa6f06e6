/*
 * Holds error-page state as a validity flag and a list of bill rows, which default to false and
 * empty.
 */
package cn.valrorio.book.pages.book.car.share.bills.err

internal data class ShareBillsErrPageState(
    val valid: Boolean = false,
    val bills: List<ShareBillsErrBill> = emptyList(),
)
