/*
 * Wraps the drag state holders as a no-argument callback; each call hands the same state objects
 * to finishDrag.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.sort

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** 拖动结束时转发给页面的 finishDrag。 */
private class FinishDragHandler(
    private val draggedRoleId: MutableLongState,
    private val draggedStartIndex: MutableState<Int>,
    private val draggedTargetIndex: MutableState<Int>,
    private val dragOffset: MutableFloatState,
    private val previewRoles: MutableState<List<SortCustomRole>>,
    private val roles: MutableState<List<SortCustomRole>>
) : () -> Unit {
    override fun invoke() {
        // Order differs from cancelDrag: roles comes last, and since previewRoles and roles share
        // a type, a swap still compiles.
        return finishDrag(
            draggedRoleId,
            draggedStartIndex,
            draggedTargetIndex,
            dragOffset,
            previewRoles,
            roles
        )
    }
}
