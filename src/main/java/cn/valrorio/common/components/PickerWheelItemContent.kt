/*
 * Draws one row of a picker wheel inside a lazy list. The class is built once per column with
 * shared sizes, colors and list state, and is then invoked for each index. Each call picks a font
 * size by comparing the index with selectedIndex, measures the row's offset from the wheel's
 * center with pickerWheelOffset, and hands that offset to a graphics layer. A click runs a select
 * action that also receives the pending scroll state.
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
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.displayService

/**
 * Holds values shared by every row, so each invoke only does work that depends on the index.
 */
class PickerWheelItemContent(
	private val items: List<PickerItem>,
	private val selectedIndex: Int,
	private val selectedFontSize: Float,
	private val normalFontSize: Float,
	private val listState: LazyListState,
	private val itemHeightPx: Int, // 预计算的 item 高度（px）
	private val safeItemHeight: Dp,
	private val onSelect: (Int) -> Unit,
	private val pendingScrollIndex: MutableState<Int?>,
	private val itemLineHeight: androidx.compose.ui.unit.TextUnit, // 预计算 lineHeight
	private val selectedFontWeight: FontWeight, // 预计算权重
	private val selectedTextColor: Color, // 预计算颜色
	private val normalTextColor: Color // 预计算颜色
) {
	@Composable
	operator fun invoke(
		scope: LazyItemScope,
		index: Int
	) {
		// The index must lie within items, or this lookup throws.
		val item = items[index]
		val isSelected = index == selectedIndex
		val selectedFontSizePx =
			displayService.getFontSize(if (isSelected) selectedFontSize else normalFontSize).sp

		// 计算当前 index 相对于中轴的偏移量
		val offsetFromCenter = pickerWheelOffset(listState.layoutInfo, index, itemHeightPx)

		// The layer object is rebuilt only when offsetFromCenter changes, and the click action
		// only when index or onSelect changes.
		Box(
			modifier = Modifier
				.fillMaxWidth()
				.height(safeItemHeight)
				.graphicsLayer(remember(offsetFromCenter) { WheelOffsetGraphicsLayer(offsetFromCenter) })
				.clickable(
					onClick = remember(index, onSelect) {
						WheelItemSelectAction(index, onSelect, pendingScrollIndex)
					}
				),
			contentAlignment = Alignment.Center
		) {
			// The selected flag lets the text choose between the selected and normal weight and
			// color.
			PickerWheelItemText(
				item = item,
				selected = isSelected,
				itemFontSize = selectedFontSizePx,
				itemLineHeight = itemLineHeight,
				selectedFontWeight = selectedFontWeight,
				selectedTextColor = selectedTextColor,
				normalTextColor = normalTextColor,
			)
		}
	}
}
