/*
 * Wraps the drag state holders as a no-argument callback; each call hands the same state objects
 * to cancelDrag.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.sort

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** 拖动取消时转发给页面的 cancelDrag。 */
private class CancelDragHandler(
    private val roles: MutableState<List<SortCustomRole>>,
    private val previewRoles: MutableState<List<SortCustomRole>>,
    private val draggedRoleId: MutableLongState,
    private val draggedStartIndex: MutableState<Int>,
    private val draggedTargetIndex: MutableState<Int>,
    private val dragOffset: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        // roles and previewRoles share a type, as do both index states, so a swapped argument here
        // would still compile.
        return cancelDrag(
            roles,
            previewRoles,
            draggedRoleId,
            draggedStartIndex,
            draggedTargetIndex,
            dragOffset
        )
    }
}
