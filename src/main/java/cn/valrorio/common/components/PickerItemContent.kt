/*
 * Renders one picker row in a lazy list. It maps the row's list position to a logical index, uses
 * the selected or normal font size based on that index, and gives the row a fixed height. The
 * row's wheel offset is read from the list's current layout and tilts, fades and shrinks the row
 * through WheelOffsetGraphicsLayer. A click builds a ScrollSelectAction from both the list
 * position and the logical index.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.getDisplayService

class PickerItemContent(
    private val items: List<PickerItem>,
    private val allItems: List<PickerItem>,
    private val selectedIndex: Int,
    private val selectedFontSize: Float,
    private val normalFontSize: Float,
    private val listState: LazyListState,
    private val itemHeightPx: Int,
    private val safeItemHeight: Dp,
    private val onSelect: (Int) -> Unit,
    private val pendingScrollIndex: MutableState<Int?>,
    private val itemLineHeight: TextUnit,
    private val selectedFontWeight: FontWeight,
    private val selectedTextColor: Color,
    private val normalTextColor: Color,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Selection is judged on the index that pickerLogicalIndex derives using allItems.size,
        // not on the raw position in items.
        val realIndex = pickerLogicalIndex(index, allItems.size, true)
        val isSelected = realIndex == selectedIndex
        // The selected or normal base size is passed through getDisplayService().getFontSize
        // before it is converted to sp.
        val fontSize = getDisplayService().getFontSize(
            if (isSelected) selectedFontSize else normalFontSize,
        ).sp
        // Reading listState.layoutInfo during composition makes this row recompose as the list
        // scrolls, which keeps the offset current.
        val wheelOffset = pickerWheelOffset(listState.layoutInfo, index, itemHeightPx)

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(safeItemHeight)
                .graphicsLayer(remember(wheelOffset) { WheelOffsetGraphicsLayer(wheelOffset) })
                .clickable(onClick = remember(onSelect, index, realIndex) { ScrollSelectAction(index, onSelect, realIndex, pendingScrollIndex) }),
            contentAlignment = Alignment.Center,
        ) {
            PickerWheelItemText(
                item = item,
                selected = isSelected,
                itemFontSize = fontSize,
                itemLineHeight = itemLineHeight,
                selectedFontWeight = selectedFontWeight,
                selectedTextColor = selectedTextColor,
                normalTextColor = normalTextColor,
            )
        }
    }
}
