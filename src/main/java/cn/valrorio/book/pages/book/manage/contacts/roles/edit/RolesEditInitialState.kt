/*
 * Pairs a book id with a validity flag as one value.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.edit

internal data class RolesEditInitialState(
  val bookId: Long,
  val valid: Boolean,
)
