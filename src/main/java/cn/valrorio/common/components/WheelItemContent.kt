/*
 * Renders one row of a picker wheel as a lazy-list item. The row is bold and larger when its index
 * equals the selected index, and its fade, shrink and tilt follow an offset taken from the list's
 * current layout. A tap stores the index in the shared pending-scroll state before calling the
 * select callback.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

import cn.valrorio.common.services.getDisplayService

private class WheelItemContent(
    private val items: List<String>,
    private val safeSelectedIndex: Int,
    private val listState: LazyListState,
    private val onSelect: (Int) -> Unit,
    private val pendingScrollIndex: MutableState<Int>,
    private val selectedTextColor: Color,
    private val normalTextColor: Color
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val itemText = items[index]
        val isSelected = index == safeSelectedIndex
        // Reading layoutInfo during composition makes the row recompose, and so get new
        // transforms, as the list scrolls.
        val wheelOffset = motorPickerWheelOffset(listState.layoutInfo, index)
        val label = itemText
        val fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        // These sizes are in sp and are rescaled by the display service where the Text is built.
        val fontSizeSp = if (isSelected) 19f else 17f
        // Rows fade, shrink and tilt the further they are from the wheel centre.
        val alpha = 1f - abs(wheelOffset) * 0.58000004f
        val scale = 1f - abs(wheelOffset) * 0.13999999f
        // The tilt takes the opposite sign of the offset: 0.5 gives -19 degrees and -0.5 gives 19.
        val rotationX = -wheelOffset * 38f
        val color = if (isSelected) selectedTextColor else normalTextColor
        Box(
            modifier = Modifier
                .fillMaxWidth(1f)
                .height(32.dp)
                .graphicsLayer { 
                    this.rotationX = rotationX
                    // Camera distance is multiplied by screen density so the tilt looks alike
                    // across densities.
                    cameraDistance = 14f * this.density
                    this.alpha = alpha
                    this.scaleX = scale
                    this.scaleY = scale
                }
                .clickable(onClick = {
                    pendingScrollIndex.value = index
                    onSelect.invoke(index)
                }),
            contentAlignment = Alignment.Center
        ) {
            // A single centred line with ellipsis keeps long labels within the fixed 32.dp row.
            Text(
                text = label,
                color = color,
                fontSize = getDisplayService().getFontSize(fontSizeSp).sp,
                fontWeight = fontWeight,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
