package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import cn.valrorio.common.utils.Uni
import kotlin.math.roundToInt

// A grid cell that can be dragged after a long press to reorder items in a
// four-column grid; moves are previewed while dragging and committed on release.
@Composable
private fun OtherDragSortableBox(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    index: Int,
    itemCount: Int,
    gridOffset: Int,
    cellWidth: Dp,
    cellHeight: Dp,
    columnGap: Dp,
    rowGap: Dp,
    onDragStateChange: (Boolean) -> Unit,
    onPreviewMove: (Int, Int) -> Unit,
    onMove: (Int, Int) -> Unit,
    onDragStart: () -> Unit,
    onDragStop: () -> Unit,
    content: @Composable (Modifier) -> Unit
) {
    val density = LocalDensity.current
    // The gesture coroutine outlives recompositions, so it reads the index and callbacks through
    // these holders; keying pointerInput on them instead would restart the detector and drop an
    // active drag whenever the list reorders.
    val latestIndex by rememberUpdatedState(index)
    val latestOnDragStateChange by rememberUpdatedState(onDragStateChange)
    val latestOnPreviewMove by rememberUpdatedState(onPreviewMove)
    val latestOnMove by rememberUpdatedState(onMove)
    val latestOnDragStart by rememberUpdatedState(onDragStart)
    val latestOnDragStop by rememberUpdatedState(onDragStop)
    var dragOffset by remember { mutableStateOf(Offset.Zero) }
    // -1 means no drag is active; the range checks against itemCount reject it.
    var dragStartIndex by remember { mutableStateOf(-1) }
    var dragCurrentIndex by remember { mutableStateOf(-1) }
    var isDragging by remember { mutableStateOf(false) }
    // A step covers one cell plus its gap, so a drag rounds to the nearest cell: with an 80dp cell
    // and an 8dp gap, the step is 88dp and a 45dp drag moves one column.
    val stepX = with(density) { (cellWidth + columnGap).toPx() }
    val stepY = with(density) { (cellHeight + rowGap).toPx() }
    val dragModifier =
        if (enabled) {
            // Restarts the detector only when the grid's geometry or item count changes.
            Modifier.pointerInput(itemCount, stepX, stepY, gridOffset) {
                detectDragGesturesAfterLongPress(
                    onDragStart = {
                        Uni.vibrateShort()
                        dragStartIndex = latestIndex
                        dragCurrentIndex = latestIndex
                        dragOffset = Offset.Zero
                        isDragging = true
                        latestOnDragStart()
                        latestOnDragStateChange(true)
                    },
                    onDragEnd = {
                        val startIndex = dragStartIndex
                        val targetIndex = dragCurrentIndex
                        dragOffset = Offset.Zero
                        dragStartIndex = -1
                        dragCurrentIndex = -1
                        isDragging = false
                        latestOnDragStop()
                        latestOnDragStateChange(false)
                        if (
                            startIndex in 0 until itemCount &&
                            targetIndex in 0 until itemCount &&
                            startIndex != targetIndex
                        ) {
                            // Preview moves already reordered the items; this commits once from
                            // the original index to the final one.
                            latestOnMove(startIndex, targetIndex)
                        }
                    },
                    onDragCancel = {
                        val startIndex = dragStartIndex
                        val targetIndex = dragCurrentIndex
                        if (startIndex in 0 until itemCount) {
                            val cancelTargetIndex = targetIndex
                            if (
                                cancelTargetIndex in 0 until itemCount &&
                                startIndex != cancelTargetIndex
                            ) {
                                // Undoes the preview by moving the item from its current index
                                // back to where the drag began.
                                latestOnPreviewMove(cancelTargetIndex, startIndex)
                            }
                        }
                        dragOffset = Offset.Zero
                        dragStartIndex = -1
                        dragCurrentIndex = -1
                        isDragging = false
                        latestOnDragStop()
                        latestOnDragStateChange(false)
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragOffset += dragAmount
                        val currentIndex = dragCurrentIndex
                        if (currentIndex !in 0 until itemCount) {
                            return@detectDragGesturesAfterLongPress
                        }
                        val deltaColumns = (dragOffset.x / stepX).roundToInt()
                        val deltaRows = (dragOffset.y / stepY).roundToInt()
                        // The grid has four columns per row.
                        val targetIndex =
                            (currentIndex + deltaColumns + deltaRows * 4).coerceIn(0, itemCount - 1)
                        if (targetIndex == currentIndex) {
                            // After a move the item sits in its new cell, so that cell's distance
                            // comes off dragOffset. Slots include gridOffset so row wraps match
                            // the real layout: with gridOffset 1, index 2→3 is slot 3→4, column
                            // 3→0 and row 0→1, so x drops by -3·stepX and y by stepY.
                            return@detectDragGesturesAfterLongPress
                        }
                        val fromSlot = gridOffset + currentIndex
                        val toSlot = gridOffset + targetIndex
                        val fromColumn = fromSlot % 4
                        val fromRow = fromSlot / 4
                        val toColumn = toSlot % 4
                        val toRow = toSlot / 4
                        dragOffset -=
                            Offset(
                                x = (toColumn - fromColumn) * stepX,
                                y = (toRow - fromRow) * stepY,
                            )
                        latestOnPreviewMove(currentIndex, targetIndex)
                        dragCurrentIndex = targetIndex
                    },
                )
            }
        } else {
            Modifier
        }
    // zIndex 2 draws the dragged cell above the neighbours it passes over.
    Box(
        modifier =
            modifier
                .offset {
                    // Drag state is read in the placement lambda, so moving the cell needs no
                    // recomposition.
                    IntOffset(dragOffset.x.roundToInt(), dragOffset.y.roundToInt())
                }
                .graphicsLayer {
                    val scale = if (isDragging) 1.05f else 1f
                    scaleX = scale
                    scaleY = scale
                }
                .zIndex(if (isDragging) 2f else 0f),
        contentAlignment = Alignment.TopStart,
    ) {
        content(dragModifier)
    }
}
