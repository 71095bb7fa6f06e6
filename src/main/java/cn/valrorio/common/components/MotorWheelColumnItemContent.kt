/*
 * Draws one row of a wheel-style picker column inside a lazy list. It is built once with the
 * column's items, selected index, list state and colours, then invoked for each row with its scope
 * and index. Each row's tilt, fade and shrink come from its offset in the current list layout.
 * Tapping a row records it as the pending scroll target and then reports the selection.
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

import cn.valrorio.common.services.displayService

import kotlin.math.abs

class MotorWheelColumnItemContent(
    private val items: List<String>,
    private val safeSelectedIndex: Int,
    private val listState: LazyListState,
    private val onSelect: (Int) -> Unit,
    private val pendingScrollIndex: MutableState<Int?>,
    private val selectedTextColor: Color,
    private val normalTextColor: Color
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if the index falls outside items.
        val item = items[index]
        val isSelected = index == safeSelectedIndex
        // Reads this row's offset from the current layout info of listState through
        // motorWheelOffset.
        val distance = motorWheelOffset(listState.layoutInfo, index)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
                .graphicsLayer {
                    // For example, a distance of 1 gives -38 degrees of rotation, alpha 0.42 and
                    // scale 0.86, while a distance of 0 leaves the row flat, opaque and full size.
                    rotationX = -distance * 38f
                    cameraDistance = density * 14f
                    alpha = 1f - abs(distance) * 0.58000004f
                    val scale = 1f - abs(distance) * 0.13999999f
                    scaleX = scale
                    scaleY = scale
                }
                .clickable {
                    // The pending scroll index is written before onSelect runs, so it already
                    // holds the tapped row when the callback fires.
                    pendingScrollIndex.value = index
                    onSelect(index)
                },
            contentAlignment = Alignment.Center
        ) {
            // The base size is 19 when selected and 17 otherwise, passed through
            // displayService.getFontSize.
            Text(
                text = item,
                fontSize = displayService.getFontSize(if (isSelected) 19f else 17f).sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                color = if (isSelected) selectedTextColor else normalTextColor,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
