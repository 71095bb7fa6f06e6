/*
 * Maker record embedded as VoucherData.maker; fields default to zero or empty strings.
 */
package cn.valrorio.finance.pages.bookset.add.add

data class VoucherMaker(
    val uid: Long = 0L,
    val name: String = "",
    val avatar: String = ""
)
