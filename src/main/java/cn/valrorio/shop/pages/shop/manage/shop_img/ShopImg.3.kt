package cn.valrorio.shop.pages.shop.manage.shop_img

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import coil.compose.AsyncImage
import kotlin.math.roundToInt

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
    // A negative index turns off dragging here, and the same check disables preview and delete
    // below.
    val photoCardModifier = if (canDrag && index >= 0) {
        // Keyed on item.id, stepPx and columns so the gesture detector restarts when any of them
        // changes; otherwise onDrag would keep receiving the values captured when it first
        // started.
        Modifier.pointerInput(item.id, stepPx, columns) {
            detectDragGesturesAfterLongPress(onDragStart = { onDragStart(item) }, onDragEnd = onDragEnd, onDragCancel = onDragCancel) { change, dragAmount ->
                change.consume()
                onDrag(dragAmount, columns, stepPx)
            }
        }
    } else {
        Modifier
    }
    // Raising zIndex while dragging draws the card above its neighbours as it passes over them.
    Box(
        modifier = Modifier.size(size)
            .zIndex(if (isDragging) 1f else 0f)
            .offset {
                // The card sits at its grid slot plus the live finger offset, e.g. base (120, 0)
                // with drag (-30.6, 10.2) gives (89, 10). The lambda form applies this at
                // placement time.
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
        if (item.uploading) {
            Box(modifier = Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
                Text(item.per, color = Color.White, fontSize = getDisplayService().getFontSize(14f).sp)
            }
        }
        // Declared after the image so the delete target lies on top and receives taps in the
        // corner.
        Box(
            modifier = Modifier.align(Alignment.TopEnd).size(25.dp)
                .clickable(enabled = index >= 0) { onDelete(index) },
            contentAlignment = Alignment.Center
        ) {
            Image(painter = painterResource(R.drawable.delete_red), contentDescription = null, modifier = Modifier.size(20.dp))
        }
    }
}
