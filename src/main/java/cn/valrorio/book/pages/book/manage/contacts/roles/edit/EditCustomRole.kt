/*
 * Holds one editable role's id, name and position, and flattens them into a string-keyed map.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.edit

data class EditCustomRole(
  val id: Long = 0L,
  val role: String = "",
  val index: Int = 0,
) {
  fun toRouteMap(): Map<String, Any> {
    return mapOf(
      "id" to id,
      "role" to role,
      "index" to index,
    )
  }
}
