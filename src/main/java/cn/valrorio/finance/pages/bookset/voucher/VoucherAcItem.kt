/*
 * Pairs an acNum with an acName; both default to empty strings.
 */
package cn.valrorio.finance.pages.bookset.voucher

data class VoucherAcItem(
    val acNum: String = "",
    val acName: String = "",
)
