/*
 * Pairs a user id with a phone number, defaulting to zero and empty.
 */
package cn.valrorio.book.pages.book.contract.select

data class SelectOwnerInfo(
    val userId: Long = 0,
    val phone: String = ""
)
