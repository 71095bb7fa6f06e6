package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import cn.valrorio.common.utils.Uni
import kotlin.math.roundToInt

// A grid cell that can be picked up with a long press and dragged to reorder it.
// The grid is four columns wide; gridOffset is the absolute position of the first item.
@Composable
private fun DragSortableBox(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    index: Int,
    itemCount: Int,
    gridOffset: Int,
    cellWidth: Dp,
    cellHeight: Dp,
    onDragStateChange: (Boolean) -> Unit,
    onPreviewMove: (Int, Int) -> Unit,
    onMove: (Int, Int) -> Unit,
    onDragStart: () -> Unit,
    onDragStop: () -> Unit,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    // The pointerInput coroutine outlives recompositions, so it reads the current index and
    // callbacks through these holders instead of capturing stale values.
    val latestIndex = rememberUpdatedState(index)
    val latestOnDragStateChange = rememberUpdatedState(onDragStateChange)
    val latestOnPreviewMove = rememberUpdatedState(onPreviewMove)
    val latestOnMove = rememberUpdatedState(onMove)
    val latestOnDragStart = rememberUpdatedState(onDragStart)
    val latestOnDragStop = rememberUpdatedState(onDragStop)
    var dragOffset by remember { mutableStateOf(Offset.Zero) }
    // A value of -1 means no drag is in progress, and the range checks in the handlers skip it.
    var dragStartIndex by remember { mutableStateOf(-1) }
    var dragCurrentIndex by remember { mutableStateOf(-1) }
    var isDragging by remember { mutableStateOf(false) }
    // Each step includes the 8dp gap between cells. For example, an 80dp cell at density 2 gives a
    // 176px step.
    val stepXPx = with(density) { (cellWidth + 8.dp).toPx() }
    val stepYPx = with(density) { (cellHeight + 8.dp).toPx() }
    Box(
        modifier = modifier
            .then(
                if (enabled) {
                    // Keys restart the gesture detector when grid geometry changes. The index is
                    // deliberately not a key, so reordering mid-drag does not cancel the gesture.
                    Modifier.pointerInput(itemCount, stepXPx, stepYPx, gridOffset) {
                        // Each drag step moves the item one slot at a time through onPreviewMove,
                        // clamped to 0..itemCount-1. The offset is then reduced by the real row
                        // and column shift of the absolute slots, so the box stays under the
                        // finger after it relays out. For example, with gridOffset 2, moving index
                        // 1 to 2 goes from absolute 3 to 4, which is col 3 to col 0 on the next
                        // row.
                        detectDragGesturesAfterLongPress(
                            onDragStart = {
                                Uni.vibrateShort()
                                dragStartIndex = latestIndex.value
                                dragCurrentIndex = latestIndex.value
                                dragOffset = Offset.Zero
                                isDragging = true
                                latestOnDragStart.value()
                                latestOnDragStateChange.value(true)
                            },
                            onDragCancel = {
                                if (dragStartIndex in 0 until itemCount && dragCurrentIndex in 0 until itemCount && dragStartIndex != dragCurrentIndex) {
                                    // Preview moves have already reordered the list, so cancelling
                                    // moves the item back to its start slot.
                                    latestOnPreviewMove.value(dragCurrentIndex, dragStartIndex)
                                }
                                dragOffset = Offset.Zero
                                dragStartIndex = -1
                                dragCurrentIndex = -1
                                isDragging = false
                                latestOnDragStop.value()
                                latestOnDragStateChange.value(false)
                            },
                            onDragEnd = {
                                val from = dragStartIndex
                                val to = dragCurrentIndex
                                dragOffset = Offset.Zero
                                dragStartIndex = -1
                                dragCurrentIndex = -1
                                isDragging = false
                                latestOnDragStop.value()
                                latestOnDragStateChange.value(false)
                                if (from in 0 until itemCount && to in 0 until itemCount && from != to) {
                                    // This runs once with the original start and final slot, after
                                    // drag state is reset.
                                    latestOnMove.value(from, to)
                                }
                            },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                dragOffset += dragAmount
                                if (dragCurrentIndex !in 0 until itemCount) return@detectDragGesturesAfterLongPress
                                val dropCol = (dragOffset.x / stepXPx).roundToInt()
                                val dropRow = (dragOffset.y / stepYPx).roundToInt()
                                val targetIndex = (dragCurrentIndex + dropRow * 4 + dropCol).coerceIn(0, itemCount - 1)
                                if (targetIndex == dragCurrentIndex) return@detectDragGesturesAfterLongPress
                                val fromAbs = dragCurrentIndex + gridOffset
                                val toAbs = targetIndex + gridOffset
                                val fromRow = fromAbs / 4
                                val fromCol = fromAbs % 4
                                val toRow = toAbs / 4
                                val toCol = toAbs % 4
                                dragOffset -= Offset(
                                    stepXPx * (toCol - fromCol),
                                    stepYPx * (toRow - fromRow)
                                )
                                latestOnPreviewMove.value(dragCurrentIndex, targetIndex)
                                dragCurrentIndex = targetIndex
                            }
                        )
                    }
                } else {
                    Modifier
                }
            )
            .offset { IntOffset(dragOffset.x.roundToInt(), dragOffset.y.roundToInt()) }
            .graphicsLayer {
                // The dragged cell is enlarged and given a higher zIndex so it draws above its
                // neighbours.
                val scale = if (isDragging) 1.05f else 1f
                scaleX = scale
                scaleY = scale
            }
            .zIndex(if (isDragging) 2f else 0f)
    ) {
        content()
    }
}
