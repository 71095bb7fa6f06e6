/*
 * Immutable record for one voucher line, carrying its own VoucherAcItem list.
 */
package cn.valrorio.finance.pages.bookset.voucher

data class VoucherJour(
    val summary: String = "",
    val code: String = "",
    val subject: String = "",
    val jie: String = "",
    val dai: String = "",
    val ac: List<VoucherAcItem> = emptyList()
)
