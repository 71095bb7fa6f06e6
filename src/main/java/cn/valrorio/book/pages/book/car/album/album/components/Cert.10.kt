package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import cn.valrorio.common.utils.Uni
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

@Composable
private fun CertDragSortableBox(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    index: Int,
    itemCount: Int,
    gridOffset: Int,
    cellWidth: Dp,
    cellHeight: Dp,
    onDragStateChange: (dragging: Boolean) -> Unit,
    onPreviewMove: (fromIndex: Int, toIndex: Int) -> Unit,
    onMove: (fromIndex: Int, toIndex: Int) -> Unit,
    onDragStart: () -> Unit,
    onDragStop: () -> Unit,
    content: @Composable () -> Unit,
) {
    var dragOffset by remember { mutableStateOf(Offset.Zero) }
    var dragStartIndex by remember { mutableStateOf(-1) }
    var dragCurrentIndex by remember { mutableStateOf(-1) }
    var isDragging by remember { mutableStateOf(false) }
    // Gesture callbacks run in a coroutine that restarts only when the pointerInput keys change,
    // so they read the index and callbacks through these holders to see the latest values.
    val latestIndex by androidx.compose.runtime.rememberUpdatedState(index)
    val latestOnDragStateChange by androidx.compose.runtime.rememberUpdatedState(onDragStateChange)
    val latestOnPreviewMove by androidx.compose.runtime.rememberUpdatedState(onPreviewMove)
    val latestOnMove by androidx.compose.runtime.rememberUpdatedState(onMove)
    val latestOnDragStart by androidx.compose.runtime.rememberUpdatedState(onDragStart)
    val latestOnDragStop by androidx.compose.runtime.rememberUpdatedState(onDragStop)
    val density = LocalDensity.current
    // One step is a cell plus the 8dp gap between cells, so a drag of half a step or more rounds
    // to the next cell.
    val horizontalStepPx = with(density) { (cellWidth + 8.dp).toPx() }
    val verticalStepPx = with(density) { (cellHeight + 8.dp).toPx() }

    Box(
        modifier = modifier
            .then(
                if (enabled) {
                    // The index and callbacks are deliberately not keys, so a preview reorder that
                    // recomposes this item does not restart the detector and cancel the drag in
                    // progress.
                    Modifier.pointerInput(itemCount, horizontalStepPx, verticalStepPx, gridOffset) {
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
                            onDrag = { change, dragDelta ->
                                change.consume()
                                dragOffset += dragDelta
                                if (dragCurrentIndex in 0 until itemCount) {
                                    val horizontalSteps = (dragOffset.x / horizontalStepPx).roundToInt()
                                    val verticalSteps = (dragOffset.y / verticalStepPx).roundToInt()
                                    // A row is 4 indices, so one vertical step moves by 4. For
                                    // example, with a 100px horizontal step, a drag of (130, -210)
                                    // over 100px vertical steps from index 9 rounds to +1 and -2,
                                    // giving index 2. The result is clamped to the list.
                                    val targetIndex = (dragCurrentIndex + horizontalSteps + verticalSteps * 4).coerceIn(0, itemCount - 1)
                                    if (targetIndex != dragCurrentIndex) {
                                        // Grid has 4 columns; subtract the cell distance moved so the item stays under the finger
                                        val previousIndex = dragCurrentIndex + gridOffset
                                        // gridOffset shifts positions so column and row match the
                                        // real grid. With offset 1, moving from 3 to 4 is column 0
                                        // to 1 in the same row, not a wrap to the next row.
                                        val nextIndex = targetIndex + gridOffset
                                        val xDelta = ((nextIndex % 4) - (previousIndex % 4)) * horizontalStepPx
                                        val yDelta = ((nextIndex / 4) - (previousIndex / 4)) * verticalStepPx
                                        dragOffset -= Offset(xDelta, yDelta)
                                        // Called before dragCurrentIndex updates, so fromIndex is
                                        // the cell the item just left.
                                        latestOnPreviewMove(dragCurrentIndex, targetIndex)
                                        dragCurrentIndex = targetIndex
                                    }
                                }
                            },
                            onDragEnd = {
                                val start = dragStartIndex
                                val current = dragCurrentIndex
                                dragOffset = Offset.Zero
                                dragStartIndex = -1
                                dragCurrentIndex = -1
                                isDragging = false
                                latestOnDragStop()
                                latestOnDragStateChange(false)
                                if (start in 0 until itemCount && current in 0 until itemCount && start != current) {
                                    // Only one final move is reported, from the original start to
                                    // the last previewed cell. The state was reset above, so the
                                    // earlier values are used.
                                    latestOnMove(start, current)
                                }
                            },
                            onDragCancel = {
                                // Undo the previewed move by moving the item back to where the drag started
                                if (dragStartIndex in 0 until itemCount && dragCurrentIndex in 0 until itemCount && dragStartIndex != dragCurrentIndex) {
                                    // Reverts all previews in one move from the current cell back
                                    // to the start.
                                    latestOnPreviewMove(dragCurrentIndex, dragStartIndex)
                                }
                                dragOffset = Offset.Zero
                                dragStartIndex = -1
                                dragCurrentIndex = -1
                                isDragging = false
                                latestOnDragStop()
                                latestOnDragStateChange(false)
                            },
                        )
                    }
                } else {
                    Modifier
                }
            )
            .offset { IntOffset(dragOffset.x.roundToInt(), dragOffset.y.roundToInt()) }
            .graphicsLayer {
                // The scale and zIndex lift the dragged item above its neighbours.
                val scale = if (isDragging) 1.05f else 1f
                scaleX = scale
                scaleY = scale
            }
            .zIndex(if (isDragging) 2f else 0f),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}
