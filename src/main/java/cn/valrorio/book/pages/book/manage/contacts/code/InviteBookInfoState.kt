/*
 * Invited book id and name, whose display name is trimmed and falls back to a fixed default when
 * blank.
 */
package cn.valrorio.book.pages.book.manage.contacts.code

internal data class InviteBookInfoState(
    val bookId: Long = 0L,
    val bookName: String = ""
) {
    fun displayName(): String = bookName.trim().ifBlank { "我的账本" }
}
