/*
 * Keeps a book set id, the current and initial form, and a scroll position together.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.add_member

internal data class AddMemberReturnSnapshot(
    val bsId: Long,
    val form: AddMemberForm,
    val initialForm: AddMemberForm,
    val scrollPosition: Int
)
