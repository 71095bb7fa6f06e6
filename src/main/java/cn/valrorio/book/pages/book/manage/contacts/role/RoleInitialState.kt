/*
 * Groups the contact, the book, a type string and two flags used to start role handling.
 */
package cn.valrorio.book.pages.book.manage.contacts.role

data class RoleInitialState(
    val info: RoleContactInfo,
    val book: RoleBookInfo,
    val type: String,
    val isOverview: Boolean,
    val valid: Boolean,
)
