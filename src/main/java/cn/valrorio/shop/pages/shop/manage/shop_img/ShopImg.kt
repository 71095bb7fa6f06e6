/*
 * Lays out shop photos as a five-column square grid whose first cell can be an add button, and
 * supports long-press drag reordering. ShopPhotoGrid turns each item's list position into a pixel
 * offset through cellOffset and animates the move when that position changes. While a card is
 * dragged, the caller supplies the origin index, target index and accumulated pointer offset.
 * displayDragOffset uses them so the card stays under the finger even as the list reorders beneath
 * it. PhotoCard only reports gestures, taps and deletes through callbacks. The list order is
 * changed by the caller.
 */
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import cn.valrorio.shop.R
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

/** 5列方形网格：可选的首位添加卡 + 照片卡片。 */
@Composable
internal fun ShopPhotoGrid(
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
        // Cell width is what remains after the four gaps, split five ways. With the 360dp fallback
        // that gives (360 - 4 × 4.5) / 5 = 68.4dp. The floor of 1dp keeps cells positive on very
        // narrow widths.
        val cellW = ((availW - spacing.value * (columns - 1f)) / columns).coerceAtLeast(1f)
        val cellSize = cellW.dp
        val density = LocalDensity.current
        val step = cellSize + spacing
        // One step is a cell plus its gap, 72.9dp in the example above, converted to pixels.
        // Offsets and drag distances are all measured in these pixels.
        val stepPx = with(density) { step.toPx() }
        val hasAdd = showAddCard
        val total = items.size + if (hasAdd) 1 else 0
        // The add card counts as a slot, so 6 photos plus the add card make 7 slots and ceil(7 /
        // 5) = 2 rows. An empty grid still reserves one row.
        val rows = ((total + columns - 1) / columns).coerceAtLeast(1)
        // Height has no trailing gap: 2 rows of 68.4dp plus one 4.5dp gap gives 141.3dp.
        val height = cellSize * rows + spacing * (rows - 1)

        Box(modifier = Modifier.fillMaxWidth().height(height), contentAlignment = Alignment.TopStart) {
            // 首位添加卡和所有已上传卡片都按逻辑列表 index 计算目标坑位；拖拽中的卡片只额外叠一层触摸位移。
            if (hasAdd) {
                // The offset lambda is remembered per step size, so a new lambda is created only
                // when the step changes. The add card is always placed in slot 0.
                val addOffset: Density.() -> IntOffset = remember(stepPx) { { cellOffset(columns, stepPx, 0) } }
                AddPhotoCard(cellSize, cardBg, dividerColor, onAddClick, Modifier.offset(addOffset))
            }
            items.forEachIndexed { index, item ->
                key(item.id) {
                    val dragging = draggingId == item.id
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
                    // The dragged card skips the animation and snaps to its new cell. Its
                    // on-screen position comes from the drag offset instead, so an animated base
                    // would make it lag behind the finger after each swap.
                    val basePos = if (dragging) targetPos else IntOffset(animatedX.roundToInt(), animatedY.roundToInt())
                    val dragPos = if (dragging) {
                        // The arguments are passed in this order: origin index as the anchor,
                        // target index as the guard value, the add-card shift, and the card's
                        // current index as the slot it is now laid out in.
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
                    // Dragging is offered only when the photo is not uploading and there are at
                    // least two photos to reorder.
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

/**
 * The value named cellSize here receives the full step (cell plus gap). Slot 7 therefore lands at
 * column 2, row 1, giving (2 × step, 1 × step).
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
    // A zero id or a negative origin or target means no drag is active, so no extra offset is
    // applied. The target index is used only in this check.
    if (draggingKey == 0L || dragAnchor < 0 || localIndex < 0) return Offset.Zero
    // Both slots add the add-card shift so columns and rows match the drawn grid. For example,
    // with the add card, origin 0 is slot 1 (col 1, row 0). Now at index 5, the card is in slot 6
    // (col 1, row 1). A drag of (10, 80) with a 72.9 step becomes (10, 7.1). The new base y of
    // 72.9 plus 7.1 puts the card back at the finger's 80.
    val fromSlot = dragAnchor + displaySize
    val targetSlot = dragIndex + displaySize
    val fromCol = fromSlot % columns
    val fromRow = fromSlot / columns
    val targetCol = targetSlot % columns
    val targetRow = targetSlot / columns
    return Offset(
        baseOffset.x - (targetCol - fromCol) * cellSize,
        baseOffset.y - (targetRow - fromRow) * cellSize,
    )
}

@Composable
private fun AddPhotoCard(size: Dp, cardBg: Color, dividerColor: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The add card shares the photo cards' size, corner radius and background. It adds a 1dp
    // divider-coloured outline.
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

// One photo tile: tap to preview, tap the corner icon to delete, long-press and drag to reorder.
@Composable
private fun PhotoCard(
    item: ShopPhotoItemModel,
    index: Int,
    size: Dp,
    cardBg: Color,
    redColor: Color,
    isDragging: Boolean,
    baseOffset: IntOffset,
    dragOffset: Offset,
    thumbUrl: (String) -> String,
    canDrag: Boolean,
    stepPx: Float,
    columns: Int,
    onPreview: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onDragStart: (ShopPhotoItemModel) -> Unit,
    onDrag: (dragAmount: Offset, columns: Int, stepPx: Float) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit,
) {
    // A negative index also disables dragging, and the tap and delete handlers below are disabled
    // in that case too.
    val photoCardModifier = if (canDrag && index >= 0) {
        // Keying on id, step and columns restarts the gesture detector when any of them changes.
        // The drag callback then always gets the current layout values.
        Modifier.pointerInput(item.id, stepPx, columns) {
            // Each move event is consumed so other handlers do not also react to it. The raw
            // per-event delta is forwarded, and the caller is expected to accumulate it.
            detectDragGesturesAfterLongPress(onDragStart = { onDragStart(item) }, onDragEnd = onDragEnd, onDragCancel = onDragCancel) { change, dragAmount ->
                change.consume()
                onDrag(dragAmount, columns, stepPx)
            }
        }
    } else {
        Modifier
    }
    // A raised z-index draws the dragged card above its neighbours. The offset is applied before
    // clipping and background so the whole tile moves together.
    Box(
        modifier = Modifier.size(size)
            .zIndex(if (isDragging) 1f else 0f)
            .offset {
                IntOffset(
                    baseOffset.x + dragOffset.x.roundToInt(),
                    baseOffset.y + dragOffset.y.roundToInt()
                )
            }
            .clip(RoundedCornerShape(4.dp))
            .background(cardBg)
            .border(
                width = if (isDragging) 3.dp else 0.dp,
                color = redColor,
                shape = RoundedCornerShape(4.dp)
            )
            .then(photoCardModifier),
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = thumbUrl(item.tmp),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().aspectRatio(1f)
                .clickable(enabled = index >= 0) { onPreview(index) },
            contentScale = ContentScale.Crop
        )
        // While uploading, a translucent dark layer with the progress text covers the thumbnail.
        if (item.uploading) {
            Box(modifier = Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
                Text(item.per, color = Color.White, fontSize = getDisplayService().getFontSize(14f).sp)
            }
        }
        // The delete target is declared after the image, so it sits on top at the top-end corner.
        // Its taps go to deletion rather than preview.
        Box(
            modifier = Modifier.align(Alignment.TopEnd).size(25.dp)
                .clickable(enabled = index >= 0) { onDelete(index) },
            contentAlignment = Alignment.Center
        ) {
            Image(painter = painterResource(R.drawable.delete_red), contentDescription = null, modifier = Modifier.size(20.dp))
        }
    }
}
