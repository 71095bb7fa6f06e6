package cn.valrorio.book.pages.book.statistics.analysis

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap handler for the mixed chart: selects the tapped point when the tap lands
 * inside the plot area, otherwise clears the selection.
 */
internal class SimpleMixedChartTapHandler(
    private val left: Float,
    private val right: Float,
    private val bottom: Float,
    private val hasData: Boolean,
    private val top: Float,
    private val count: Int,
    private val selectedIndex: MutableState<Int?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures {
            // Clamped to 1 so a view narrower than its margins never gives a zero or negative
            // width; for example a 50px view with 40px margins on each side gives 1, not -30.
            val plotWidth = (size.width - left - right).coerceAtLeast(1f)
            val bottomY = size.height - bottom
            // Both ends are inclusive, so a tap exactly on a plot edge still selects. Without
            // data, or outside the plot, the selection is cleared.
            val nextIndex = if (hasData && it.x in left..(size.width - right) && it.y in top..bottomY) {
                chartTapIndex(it.x, count, left, plotWidth)
            } else null
            setSimpleMixedChartSelectedIndex(selectedIndex, nextIndex)
        }
    }
}
