/*
 * Keeps the Compose state for the tab settings page: all tabs, the committed order of the sortable
 * tabs, and a preview order shown while a row is dragged. A drag starts with startDrag. dragBy
 * shifts the preview each time the offset crosses into another row slot. endDrag commits the
 * preview only if its order changed, while cancelDrag reverts it. Items are matched by text, and
 * the first match wins.
 */
package cn.valrorio.user.pages.user.setting.tabbar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt

class TabbarPageState {
    val tabList = mutableStateListOf<TabbarItem>()
    val sortList = mutableStateListOf<TabbarItem>()
    val previewSortList = mutableStateListOf<TabbarItem>()

    var currentTabIndex by mutableIntStateOf(0)

    var draggingText by mutableStateOf<String?>(null)

    var dragStartIndex by mutableIntStateOf(-1)

    var dragTargetIndex by mutableIntStateOf(-1)

    var dragOffsetY by mutableFloatStateOf(0f)

    fun applyList(list: List<TabbarItem>) {
        tabList.clear()
        tabList.addAll(list)
        sortList.clear()
        sortList.addAll(list.filterSortable())
        previewSortList.clear()
        previewSortList.addAll(sortList)

        // Keeps the selected tab valid after the list shrinks. For example, index 4 with three
        // tabs resets to 0.
        if (currentTabIndex >= tabList.size) {
            currentTabIndex = 0
        }

        clearDragState()
    }

    fun startDrag(text: String) {
        val startIndex = sortList.indexOfFirst { it.text == text }
        // An unknown text leaves the current state unchanged.
        if (startIndex < 0 || startIndex >= sortList.size) return

        previewSortList.clear()
        previewSortList.addAll(sortList)
        draggingText = text
        dragStartIndex = startIndex
        dragTargetIndex = startIndex
        dragOffsetY = 0f
    }

    fun dragBy(deltaY: Float, rowHeightPx: Float) {
        val text = draggingText ?: return
        if (dragStartIndex !in sortList.indices) return
        if (rowHeightPx <= 0f) return

        // Keep the dragged row between the first and last row positions
        val maxOffset = (sortList.lastIndex - dragStartIndex) * rowHeightPx
        val minOffset = -dragStartIndex * rowHeightPx
        dragOffsetY = (dragOffsetY + deltaY).coerceIn(minOffset, maxOffset)

        // Each full row of offset moves the target by one slot. With 100px rows, a start of 1 and
        // an offset of 160 rounds to 2, so the target is 3.
        val safeTargetIndex = (dragStartIndex + (dragOffsetY / rowHeightPx).roundToInt())
            .coerceIn(0, sortList.lastIndex)

        // Rebuilds the preview only when the target slot changes, or when the dragged item is
        // missing from the preview.
        if (safeTargetIndex != dragTargetIndex || previewSortList.indexOfFirst { it.text == text } < 0) {
            previewSortList.clear()
            previewSortList.addAll(sortList.moved(dragStartIndex, safeTargetIndex))
            dragTargetIndex = safeTargetIndex
        }
    }

    fun endDrag(): Boolean {
        if (draggingText == null) return false

        // Returns true only when the preview order differs from the committed order. Otherwise the
        // preview is reset to the committed list.
        val changed = !previewSortList.hasSameOrder(sortList)
        if (changed) {
            sortList.clear()
            sortList.addAll(previewSortList)
        } else {
            previewSortList.clear()
            previewSortList.addAll(sortList)
        }

        clearDragState()
        return changed
    }

    fun cancelDrag() {
        previewSortList.clear()
        previewSortList.addAll(sortList)
        clearDragState()
    }

    fun rowOffsetPx(item: TabbarItem, index: Int, rowHeightPx: Float): Float {
        // The dragged row is drawn at its starting slot plus the drag offset, while every other
        // row sits at the index the caller passes.
        return if (draggingText == item.text && dragStartIndex >= 0) {
            dragStartIndex * rowHeightPx + dragOffsetY
        } else {
            index * rowHeightPx
        }
    }

    private fun clearDragState() {
        draggingText = null
        dragStartIndex = -1
        dragTargetIndex = -1
        dragOffsetY = 0f
    }
}
