/*
 * One entry in a voucher's list, with summary text and an untyped jie value that defaults to
 * empty.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers.components.item

data class VoucherJourData(
    val summary: String = "",
    val jie: Any? = "",
)
