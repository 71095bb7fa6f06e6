/*
 * Binds one contact to the shared onToggle callback, so a row reports only the permission type and
 * invoke adds the contact.
 */
package cn.valrorio.book.pages.book.assess.permission

import cn.valrorio.book.services.BookServiceBookContact

internal class AssessPermissionToggleHandler(
  private val onToggle: (BookServiceBookContact, AssessPermissionType) -> Unit,
  private val item: BookServiceBookContact,
) : (AssessPermissionType) -> Unit {

  override fun invoke(type: AssessPermissionType) {
    onToggle(item, type)
  }
}
