/*
 * A book owner's user id and phone, defaulting to zero and empty.
 */
package cn.valrorio.book.pages.book.contract.preview.send

data class SendBookOwner(
    val userId: Long = 0,
    val phone: String = ""
)
