/*
 * Groups the book, the applier and a validity flag for the page's start.
 */
package cn.valrorio.book.pages.book.manage.contacts.select_role

internal data class SelectRoleInitialState(
    val book: SelectRoleBookInfo,
    val applier: SelectRoleApplier,
    val valid: Boolean,
)
