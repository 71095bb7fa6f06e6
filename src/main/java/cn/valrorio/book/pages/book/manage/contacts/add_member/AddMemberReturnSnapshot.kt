/*
 * Groups a book, its role, current and optional initial form, and scroll position.
 */
package cn.valrorio.book.pages.book.manage.contacts.add_member

internal data class AddMemberReturnSnapshot(
    val bookId: Long,
    val bookRole: String,
    val form: AddMemberForm,
    val initialForm: AddMemberForm?,
    val scrollPosition: Int
)
