/*
 * Draws one wheel row as a fixed-height, clickable, centred label. Its text colour, size and
 * weight depend on whether its index is the selected one. A graphics layer built from the row's
 * offset, taken from the list layout, is applied to the row. Clicking records the index as the
 * pending scroll target and reports it through onSelect.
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

class SelectBothWheelItemContent(
    private val items: List<SelectBothOptionItem>,
    private val safeSelectedIndex: Int,
    private val listState: LazyListState,
    private val onSelect: (Int) -> Unit,
    private val pendingScrollIndex: MutableState<Int>,
    private val selectedTextColor: Color,
    private val normalTextColor: Color
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, since items[index] throws otherwise.
        val item = items[index]
        val isSelected = index == safeSelectedIndex
        // Reading layoutInfo during composition makes the row recompose as the list scrolls, so
        // the offset follows the scroll position.
        val wheelOffset = selectBothWheelOffset(listState.layoutInfo, index)
        // The layer object is rebuilt only when the computed offset changes.
        val itemGraphicsLayer = remember(wheelOffset) {
            WheelItemGraphicsLayer(wheelOffset = wheelOffset)
        }
        // The click handler is kept across recompositions until the index or onSelect changes.
        val onItemClick = remember(index, onSelect) {
            WheelItemClick(
                index = index,
                onSelect = onSelect,
                pendingScrollIndex = pendingScrollIndex
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .graphicsLayer(itemGraphicsLayer)
                .clickable(
                    onClick = onItemClick
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = item.label,
                color = if (isSelected) selectedTextColor else normalTextColor,
                fontSize = getDisplayService().getFontSize(if (isSelected) 20f else 14f).sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
