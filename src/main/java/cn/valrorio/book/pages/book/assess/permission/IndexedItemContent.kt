/*
 * Renders one lazy list row by taking the contact at index and passing it, an isNotLast flag and
 * its toggle handler to AssessPermissionMemberRow.
 */
package cn.valrorio.book.pages.book.assess.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.book.services.BookServiceBookContact

internal class IndexedItemContent(
  private val items: List<Any?>,
  private val contactList: List<BookServiceBookContact>,
  private val onToggle: (BookServiceBookContact, AssessPermissionType) -> Unit,
) {

  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int, ) {
    val item = items[index] as BookServiceBookContact
    // With three contacts lastIndex is 2, so only index 2 gets false.
    val isNotLast = index < contactList.lastIndex
    val onChange = remember(onToggle, item) { AssessPermissionToggleHandler(onToggle, item) }
    AssessPermissionMemberRow(item, isNotLast, onChange)
  }
}
