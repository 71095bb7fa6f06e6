/*
 * Drives a vertical letter index: while a pointer is pressed, it shows the letter toast, turns the
 * touch's y position into a brand-group index and passes that index to selectIndex with the list
 * state. When the press ends, it schedules the toast to hide 300 ms later. The toast flag, the
 * pending hide job and the touched index live in Compose state supplied by the caller. Each new
 * press cancels any pending hide job, so the toast stays up while the finger drags.
 */
package cn.valrorio.common.pages.common.carsystem

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

import cn.valrorio.common.services.CarBrandGroup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class BrandIndexPointerHandler(
    private val brands: List<CarBrandGroup>,
    private val density: Density,
    private val coroutineScope: CoroutineScope,
    private val hideToastJob: MutableState<Job?>,
    private val showLetterToast: MutableState<Boolean>,
    private val indexItemHeight: Dp,
    private val touchedIndex: MutableIntState,
    private val listState: LazyListState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            var isPointerDown = false
            while (true) {
                val event = awaitPointerEvent()
                // Only the first pointer change is read, so any extra fingers are ignored.
                val pressedChange = event.changes.firstOrNull()
                // The empty check is required: with no brands, lastIndex is -1 and coerceIn(0, -1)
                // would throw.
                if (pressedChange?.pressed == true && brands.isNotEmpty()) {
                    isPointerDown = true
                    hideToastJob.value?.cancel()
                    showLetterToast.value = true
                    // The letter column is centered vertically; map the touch y to a letter index
                    val itemHeightPx = with(density) { indexItemHeight.toPx() }
                    val totalHeightPx = brands.size * itemHeightPx
                    // Example: a height of 1000 px with 10 items of 40 px gives a 400 px column
                    // and a top offset of 300 px. If the column is taller than the view, the
                    // offset is clamped to 0.
                    val topOffsetPx = ((size.height - totalHeightPx) / 2f).coerceAtLeast(0f)
                    // With y = 385 the result is (385 - 300) / 40 = 2.125, which truncates to 2.
                    // Touches above or below the column are clamped to the first or last group.
                    val touchIndex = ((pressedChange.position.y - topOffsetPx) / itemHeightPx).toInt()
                        .coerceIn(0, brands.lastIndex)
                    selectIndex(brands, coroutineScope, touchedIndex, listState, touchIndex)
                    // Consuming the change stops other handlers from also reacting to the drag.
                    pressedChange.consume()
                } else if (isPointerDown) {
                    isPointerDown = false
                    hideToastJob.value?.cancel()
                    // The job is stored so the next press can cancel it before the toast hides.
                    hideToastJob.value = coroutineScope.launch {
                        delay(300)
                        showLetterToast.value = false
                    }
                }
            }
        }
    }
}
