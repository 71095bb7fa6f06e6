package cn.valrorio.shop.pages.shop.manage.shop_img

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import kotlin.math.roundToInt

/**
 * Row-major placement; columns must be non-zero. Example: columns 3, cellSize 100, index 4 gives
 * row 1, col 1, so (100, 100).
 */
private fun cellOffset(columns: Int, cellSize: Float, index: Int): IntOffset {
    val row = index / columns
    val col = index % columns
    return IntOffset((col * cellSize).roundToInt(), (row * cellSize).roundToInt())
}

// Offset of the dragged item relative to its target cell, so it stays under the pointer.
private fun displayDragOffset(
    draggingKey: Long,
    dragAnchor: Int,
    localIndex: Int,
    displaySize: Int,
    columns: Int,
    baseOffset: Offset,
    cellSize: Float,
    dragIndex: Int,
): Offset {
    // No offset when draggingKey is 0 or either index is negative.
    if (draggingKey == 0L || dragAnchor < 0 || localIndex < 0) return Offset.Zero
    // Both indices are shifted by displaySize, so the displaySize cells before them count in their
    // row and column.
    val fromSlot = dragAnchor + displaySize
    val targetSlot = dragIndex + displaySize
    val fromCol = fromSlot % columns
    val fromRow = fromSlot / columns
    val targetCol = targetSlot % columns
    val targetRow = targetSlot / columns
    // Take away the distance between the two cells. Example: columns 4, displaySize 1, anchor 0,
    // dragIndex 3, cellSize 100 gives (base.x + 100, base.y - 100).
    return Offset(
        baseOffset.x - (targetCol - fromCol) * cellSize,
        baseOffset.y - (targetRow - fromRow) * cellSize,
    )
}

@Composable
private fun AddPhotoCard(size: Dp, cardBg: Color, dividerColor: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(4.dp))
            .background(cardBg)
            .border(1.dp, dividerColor, RoundedCornerShape(4.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Image(painter = painterResource(id = R.drawable.add), contentDescription = null, modifier = Modifier.size(20.dp))
    }
}
