/*
 * Wraps the drag state holders as a callback that takes the drag delta; each call hands them, with
 * that delta, to onDrag.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.sort

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** 拖动过程中把位移量转发给页面的 onDrag。 */
private class OnDragHandler(
    private val rowHeightPx: Float,
    private val draggedRoleId: MutableLongState,
    private val roles: MutableState<List<SortCustomRole>>,
    private val draggedStartIndex: MutableState<Int>,
    private val dragOffset: MutableFloatState,
    private val draggedTargetIndex: MutableState<Int>,
    private val previewRoles: MutableState<List<SortCustomRole>>
) : (Float) -> Unit {
    override fun invoke(dragAmount: Float) {
        // rowHeightPx is fixed when the handler is built, so a new row height needs a new handler;
        // the delta goes last, after previewRoles.
        return onDrag(
            rowHeightPx,
            draggedRoleId,
            roles,
            draggedStartIndex,
            dragOffset,
            draggedTargetIndex,
            previewRoles,
            dragAmount
        )
    }
}
