/*
 * Renders one lazy-list row by binding the contact at the given index to a toggle callback for the
 * member row.
 */
package cn.valrorio.book.pages.book.car.detection.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.valrorio.book.services.BookServiceBookContact

private class DetectionPermissionItemContent(
    private val items: List<BookServiceBookContact>,
    private val onToggleClick: (BookServiceBookContact) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val permissionMember = items[index]
        // Keyed on callback and contact, so the row keeps the same action object across
        // recompositions until either of them changes.
        val onToggle = remember(onToggleClick, permissionMember) {
            DetectionPermissionToggleAction(onToggleClick, permissionMember)
        }
        DetectionPermissionMemberRow(
            permissionMember,
            onToggle,
        )
    }
}
