package cn.valrorio.shop.pages.shop.manage.shop_img

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** 5列方形网格：可选的首位添加卡 + 照片卡片。 */
@Composable
private fun ShopPhotoGrid(
        items: List<ShopPhotoItemModel>,
        showAddCard: Boolean,
        cardBg: Color,
        dividerColor: Color,
        redColor: Color,
        draggingId: Long,
        dragOriginIndex: Int,
        dragTargetIndex: Int,
        dragOffset: Offset,
        thumbUrl: (String) -> String,
        onAddClick: () -> Unit,
        onPreview: (Int) -> Unit,
        onDelete: (Int) -> Unit,
        onDragStart: (ShopPhotoItemModel) -> Unit,
        onDrag: (Offset, Int, Float) -> Unit,
        onDragEnd: () -> Unit,
        onDragCancel: () -> Unit
) {
    BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(0.92f)
    ) {
        val columns = 5
        val spacing = 4.5.dp
        val totalW = maxWidth
        // 宽度不可用时按 360dp 计算
        val availW =
                if (totalW.value.isFinite() && totalW.value > 0f) totalW.value
                else 360f
        // For example, at 360dp: (360 − 4.5 × 4) / 5 = 68.4dp per cell. The floor of 1 keeps cells
        // positive on very narrow widths.
        val cellW = ((availW - spacing.value * (columns - 1f)) / columns).coerceAtLeast(1f)
        val cellSize = cellW.dp
        val density = LocalDensity.current
        val step = cellSize + spacing
        // One cell plus one gap, in pixels; slot offsets and drag distances are multiples of this.
        val stepPx = with(density) { step.toPx() }
        val hasAdd = showAddCard
        val total = items.size + if (hasAdd) 1 else 0
        // Ceiling division, e.g. 6 photos plus the add card gives 7 slots and 2 rows. At least one
        // row is kept, so rows − 1 is never negative, even with no cards.
        val rows = ((total + columns - 1) / columns).coerceAtLeast(1)
        // For example, 2 rows of 68.4dp: 68.4 × 2 + 4.5 = 141.3dp.
        val height = cellSize * rows + spacing * (rows - 1)

        Box(modifier = Modifier.fillMaxWidth().height(height), contentAlignment = Alignment.TopStart) {
            // 首位添加卡和所有已上传卡片都按逻辑列表 index 计算目标坑位；拖拽中的卡片只额外叠一层触摸位移。
            if (hasAdd) {
                val addOffset: Density.() -> IntOffset = remember(stepPx) { { cellOffset(columns, stepPx, 0) } }
                AddPhotoCard(cellSize, cardBg, dividerColor, onAddClick, Modifier.offset(addOffset))
            }
            items.forEachIndexed { index, item ->
                key(item.id) {
                    val dragging = draggingId == item.id
                    // When the add card is shown it takes slot 0, so each photo shifts one slot
                    // later.
                    val targetPos = cellOffset(
                        columns,
                        stepPx,
                        index + if (hasAdd) 1 else 0,
                    )
                    val animatedX by animateFloatAsState(
                        targetValue = targetPos.x.toFloat(),
                        label = "ShopPhotoBaseX",
                    )
                    val animatedY by animateFloatAsState(
                        targetValue = targetPos.y.toFloat(),
                        label = "ShopPhotoBaseY",
                    )
                    // The dragged card sits at its unanimated slot so that only the touch offset
                    // moves it; the other cards animate toward their new slots.
                    val basePos = if (dragging) targetPos else IntOffset(animatedX.roundToInt(), animatedY.roundToInt())
                    val dragPos = if (dragging) {
                        displayDragOffset(
                            draggingId,
                            dragOriginIndex,
                            dragTargetIndex,
                            if (hasAdd) 1 else 0,
                            columns,
                            dragOffset,
                            stepPx,
                            index,
                        )
                    } else {
                        Offset.Zero
                    }
                    // Delete and drag are turned off while a photo is uploading or when it is the
                    // only photo.
                    PhotoCard(
                        item,
                        index,
                        cellSize,
                        cardBg,
                        redColor,
                        dragging,
                        basePos,
                        dragPos,
                        thumbUrl,
                        !item.uploading && items.size > 1,
                        stepPx,
                        columns,
                        onPreview,
                        onDelete,
                        onDragStart,
                        onDrag,
                        onDragEnd,
                        onDragCancel,
                    )
                }
            }
        }
    }
}
