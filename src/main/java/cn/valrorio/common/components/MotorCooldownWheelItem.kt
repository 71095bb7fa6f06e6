/*
 * Renders one row of a wheel picker inside a lazy list. Each row reads the list state's layout
 * info to get its wheel offset, and that offset drives a graphics layer that tilts, fades and
 * shrinks the row. Clicking a row stores its index in the shared pendingScrollIndex state and then
 * calls onSelect. The row at safeSelectedIndex is drawn bold, larger and in the selected color.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService

internal class MotorCooldownWheelItem(
    private val items: List<String>,
    private val safeSelectedIndex: Int,
    private val listState: LazyListState,
    private val onSelect: (Int) -> Unit,
    private val pendingScrollIndex: MutableState<Int>,
    private val selectedTextColor: Color,
    private val normalTextColor: Color,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        val selected = index == safeSelectedIndex
        // Reading layoutInfo during composition ties this row to scroll updates. An offset of 1
        // gives rotationX of -38, alpha 0.42 and scale 0.86, and the layer object is remembered
        // for each offset value.
        val wheelOffset = motorCooldownWheelOffset(listState.layoutInfo, index)

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
                .graphicsLayer(remember(wheelOffset) { MotorCooldownWheelGraphicsLayer(wheelOffset) })
                .clickable(
                    onClick = remember(index, onSelect) {
                        MotorCooldownItemClick(
                            index = index,
                            onSelect = onSelect,
                            pendingScrollIndex = pendingScrollIndex,
                        )
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The display service adjusts the font size, which is 19 when selected and 17
            // otherwise, before it becomes sp. Long labels stay on one line and end in an
            // ellipsis.
            Text(
                text = item,
                color = if (selected) selectedTextColor else normalTextColor,
                fontSize = getDisplayService().getFontSize(if (selected) 19f else 17f).sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
