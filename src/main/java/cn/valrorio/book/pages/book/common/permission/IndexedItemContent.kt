/*
 * Draws one permission member row per lazy-list index, binding the toggle callback to that index's
 * contact.
 */
package cn.valrorio.book.pages.book.common.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class IndexedItemContent(
    private val items: List<PermissionContact>,
    private val type: String,
    private val onToggleClick: (PermissionContact) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, so the list count should be items.size.
        val item = items[index]
        CommonPermissionMemberRow(
            item,
            type,
            true,
            { onToggleClick(item) },
        )
    }
}
