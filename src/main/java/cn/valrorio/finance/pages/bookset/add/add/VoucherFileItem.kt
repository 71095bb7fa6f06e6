/*
 * Attachment entry listed in VoucherData.files; every field defaults to zero or empty.
 */
package cn.valrorio.finance.pages.bookset.add.add

data class VoucherFileItem(
    val id: Long = 0L,
    val name: String = "",
    val url: String = "",
    val size: String = ""
)
