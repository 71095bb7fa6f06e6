/*
 * Candidate for transfer; every field defaults to zero or empty.
 */
package cn.valrorio.finance.pages.bookset.manage.transfer

internal data class TransferMember(
    val uid: Long = 0L,
    val avatar: String = "",
    val name: String = "",
    val phone: String = ""
)
