/*
 * Groups a role list with two optional single roles; every field has a default.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.edit

internal data class RolesSortPayload(
  val list: List<EditCustomRole> = emptyList(),
  val data: EditCustomRole? = null,
  val frontData: EditCustomRole? = null,
)
