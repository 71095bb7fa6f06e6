/*
 * Scrolls the tab row and then the page to the section for index, and calls setDragging with true
 * after a pause.
 */
package cn.valrorio.book.pages.book.car.detection.detection

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.delay

private class TabScrollAndDragResetAction(
    private val tabScrollState: ScrollState,
    private val index: Int,
    private val scrollState: ScrollState,
    private val density: Density,
    private val groupHeight1: MutableState<Int>,
    private val state: MutableState<DetectionPageState>,
    private val basicHeadHeight: MutableState<Int>,
    private val basicWaterHeight: MutableState<Int>,
    private val groupHeight2: MutableState<Int>,
    private val groupHeight3: MutableState<Int>,
    private val groupHeight4: MutableState<Int>,
    private val groupHeight5: MutableState<Int>,
    private val isDragging: MutableState<Boolean>
) {
    suspend fun run() {
        tabScrollState.animateScrollTo(tabScrollX(density, index))
        // Index 1 uses baseDetectionOffset from the first group and the basic head and water
        // heights. Every other index uses tabOffset over the five group heights.
        val targetY = if (index == 1) {
            baseDetectionOffset(groupHeight1, state, basicHeadHeight, basicWaterHeight)
        } else {
            tabOffset(
                groupHeight1,
                groupHeight2,
                groupHeight3,
                groupHeight4,
                groupHeight5,
                index
            )
        }
        // This starts only after the tab-row animation ends, because animateScrollTo suspends
        // until it finishes.
        scrollState.animateScrollTo(targetY)
        // If isDragging is false during this wait, TabIndexMapCollector keeps emitting the current
        // tab index rather than one computed from scroll.
        delay(2000)
        setDragging(isDragging, true)
    }
}
