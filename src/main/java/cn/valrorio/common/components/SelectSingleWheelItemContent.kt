/*
 * Renders one row of a wheel-style single-choice list as the item-content function handed to a
 * lazy list. Each call looks up the row's item and checks whether its index is the selected one.
 * It then gets a pixel offset from the list's current layout through selectSingleWheelOffset and
 * feeds that offset to the row's graphics layer. A click passes the index to a select action that
 * shares pendingScrollIndex. The selected row shows 20sp bold text in selectedTextColor, and the
 * others show 14sp normal text.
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

internal class SelectSingleWheelItemContent(
    private val items: List<SelectSingleOptionItem>,
    private val safeSelectedIndex: Int,
    private val listState: LazyListState,
    private val itemHeightPx: Int,
    private val itemHeight: Dp,
    private val onSelect: (Int) -> Unit,
    private val pendingScrollIndex: MutableState<Int?>,
    private val selectedTextColor: Color,
    private val normalTextColor: Color
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list must not report more rows than items
        // holds.
        val item = items[index]
        val isSelected = index == safeSelectedIndex
        // Reading layoutInfo during composition makes this row recompose as the list scrolls, so
        // the offset stays current.
        val itemOffsetPx = selectSingleWheelOffset(listState.layoutInfo, index, itemHeightPx)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(itemHeight)
                .graphicsLayer(remember(itemOffsetPx) { WheelGraphicsLayer(itemOffsetPx) })
                .clickable(onClick = remember(index, onSelect) {
                    WheelItemSelectAction(index, onSelect, pendingScrollIndex)
                }),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = item.label,
                color = if (isSelected) selectedTextColor else normalTextColor,
                fontSize = if (isSelected) 20.sp else 14.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
