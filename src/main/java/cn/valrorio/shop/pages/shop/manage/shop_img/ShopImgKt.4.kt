package cn.valrorio.shop.pages.shop.manage.shop_img

import android.content.res.Configuration
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.valrorio.common.models.Shop
import cn.valrorio.shop.R
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.roundToInt
import org.json.JSONObject

private data class ShopPhotoItemModel(
    val index: Int,
    val url: String,
    val name: String,
    val source: String
)

private fun moved(list: List<ShopPhotoItemModel>, from: Int, to: Int): List<ShopPhotoItemModel> {
    /**
     * Returns the same list when nothing would change or either index is out of range, so an
     * unclamped drag target leaves the order as it was. Example: [a, b, c, d] from 0 to 2 gives
     * [b, c, a, d], because to counts positions after the removal.
     */
    if (from == to || from !in list.indices || to !in list.indices) return list
    return list.toMutableList().apply {
        add(to, removeAt(from))
    }
}

// Reads "code", falling back to "status"
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"]))

private fun responseMsg(map: Map<String, Any?>, fallback: String): String {
    // An empty "msg" string is returned as is, not passed on to "message", and the blank check
    // then yields fallback. "message" is read only when "msg" is absent, null or of another type.
    return asString(
        map["msg"],
        asString(map["message"], fallback)
    ).takeIf { it.isNotBlank() } ?: fallback
}

// Lenient readers for loosely typed JSON values
private fun asString(value: Any?, fallback: String = ""): String {
    // JSONObject.NULL counts as missing. Nested objects and arrays also give fallback instead of
    // their JSON text.
    return when (value) {
        null, JSONObject.NULL -> fallback
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> fallback
    }
}

/**
 * Fractions truncate toward zero in both forms: 12.7 and "12.7" both become 12. "abc" gives
 * fallback, but true and false give 1 and 0 rather than fallback.
 */
private fun asInt(value: Any?, fallback: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: fallback
        is Boolean -> if (value) 1 else 0
        else -> fallback
    }
}

@Composable
fun ShopManageShopImgPage(
    data: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit,
    onOpen: (String, Map<String, Any?>) -> Unit
) {
    val context = LocalContext.current

    val config = LocalConfiguration.current

    var sid by remember { mutableStateOf(0) }
    var mid by remember { mutableStateOf("") }
    var shop by remember { mutableStateOf(Shop()) }
    var items by remember { mutableStateOf(emptyList<ShopPhotoItemModel>()) }
    var previewIndex by remember { mutableStateOf(0) }
    var savedScroll by remember { mutableLongStateOf(0L) }

    fun back() {
        onBack()
    }

    // Sends sid under both "sid" and "shop_id", so the create page gets the same id under either
    // key.
    fun openCreate() {
        onOpen(
            "shop_img_create",
            mapOf(
                "sid" to sid,
                "shop_id" to sid,
                "mid" to mid
            )
        )
    }

    DisposableEffect(Unit) {
        onDispose { savedScroll = 0L }
    }

    BackHandler {
        back()
    }

    ShopManagePhotoEditScreenShell(config = config) {
        Column(Modifier.fillMaxSize()) {
            ShopPhotoEditTopBar(title = "店铺照片", onBack = { back() }, onAction = { openCreate() })
            // The saved offset seeds the scroll state only when it is first created. Later changes
            // to savedScroll do not scroll the list.
            ShopPhotoEditList(
                state = rememberScrollState(savedScroll.toInt()),
                modifier = Modifier.fillMaxSize(),
                onScrolled = { savedScroll = it }
            ) {
                // With selectable false, cards neither start a long-press drag nor show edit and
                // delete. A tap still reports the photo's index to onSelect.
                ShopPhotoGrid(
                    list = items,
                    selectable = false,
                    background = ColorWhite,
                    border = ColorF3F6FA,
                    text = ColorUserText,
                    accent = ColorPrimaryBlue,
                    columns = 3,
                    spacing = 8,
                    highlight = ColorE9F0FF,
                    onSelect = { previewIndex = it },
                    onAdd = { openCreate() },
                    onMove = { _ -> },
                    onDelete = { _ -> Toast.makeText(context, "删除功能待补接口", Toast.LENGTH_SHORT).show() },
                    onEdit = { _ -> openCreate() },
                    onDrop = { _, _, _ -> false },
                    onRefresh = {},
                    onEmpty = { openCreate() },
                )
            }
        }
    }
}

@Composable
private fun ShopManagePhotoEditScreenShell(
    config: Configuration,
    content: @Composable BoxScope.() -> Unit
) {
    // Clips everything outside the 448dp column, including cards offset or lifted by a drag.
    Box(
        Modifier
            .width(448.dp)
            .fillMaxHeight()
            .background(ColorF3F6FA)
            .clipToBounds()
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Keeps the outer fontScale, so the system text size setting still applies inside the
            // replaced density.
            CompositionLocalProvider(
                LocalConfiguration provides config,
                LocalDensity provides Density(
                    maxWidth.value / 448f,
                    LocalDensity.current.fontScale
                )
            ) {
                content()
            }
        }
    }
}

@Composable
private fun ShopPhotoEditTopBar(
    title: String,
    onBack: () -> Unit,
    onAction: () -> Unit
) {
    // Both bar buttons are 50dp squares. On the back icon, clickable comes before padding, so the
    // whole square responds while the icon fills the inner 26dp.
    JsSealTopBar(
        title = title,
        modifier = Modifier.zIndex(1f),
        leading = {
            Image(
                painter = painterResource(id = R.drawable.common_back_ic),
                contentDescription = "返回",
                modifier = Modifier
                    .width(50.dp)
                    .height(50.dp)
                    .clickable { onBack() }
                    .padding(12.dp),
                contentScale = ContentScale.Fit
            )
        },
        trailing = {
            Text(
                "添加",
                color = Color(0xFF407AFF),
                fontSize = 14.sp,
                lineHeight = 16.sp,
                modifier = Modifier
                    .width(50.dp)
                    .height(50.dp)
                    .clickable { onAction() }
                    .wrapContentHeight(Alignment.CenterVertically),
                textAlign = TextAlign.Center
            )
        }
    )
}

@Composable
private fun ShopPhotoEditList(
    state: ScrollState,
    modifier: Modifier = Modifier,
    onScrolled: (Long) -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Reports state.value each time layout positions the column; this is the only place
    // savedScroll is updated.
    Column(
        modifier = modifier
            .verticalScroll(state)
            .onGloballyPositioned { onScrolled(state.value.toLong()) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content
    )
}

@Composable
private fun ShopPhotoGrid(
    list: List<ShopPhotoItemModel>,
    selectable: Boolean,
    background: Color,
    border: Color,
    text: Color,
    accent: Color,
    columns: Int,
    spacing: Int,
    highlight: Color,
    onSelect: (Int) -> Unit,
    onAdd: () -> Unit,
    onMove: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onEdit: (Int) -> Unit,
    onDrop: (Int, Int, Int) -> Boolean,
    onRefresh: () -> Unit,
    onEmpty: () -> Unit
) {
    // -1 means no card is being dragged. Otherwise it holds a grid slot, not model.index.
    var draggingIndex by remember { mutableIntStateOf(-1) }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Cells share the width left after the gaps: 448dp across 3 columns with 8dp spacing gives
        // (448 - 16) / 3 = 144dp per card.
        val cardSize = (maxWidth - spacing.dp * (columns - 1)) / columns
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing.dp)
        ) {
            // The trailing null slot holds the add card
            (list + null).chunked(columns).forEachIndexed { rowIndex, row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(spacing.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only the last chunk can be short, so gridIndex equals the photo's position
                    // in list. The add card takes the slot after the last photo, and when the
                    // photos fill whole rows it starts a new row.
                    row.forEachIndexed { columnIndex, photo ->
                        val gridIndex = rowIndex * columns + columnIndex
                        if (photo == null) {
                            AddPhotoCard(cardSize, background, text, onAdd)
                        } else {
                            val dragging = draggingIndex == gridIndex
                            val scale by animateFloatAsState(if (dragging) 1.05f else 1f, label = "scale")
                            val lift by animateFloatAsState(if (dragging) 1f else 0f, label = "lift")
                            // zIndex follows the lift animation, so the dragged card draws above
                            // the other cards in its row while it moves.
                            Box(Modifier.zIndex(lift)) {
                                PhotoCard(
                                    model = photo,
                                    index = gridIndex,
                                    cardSize = cardSize,
                                    background = if (dragging) highlight else background,
                                    border = border,
                                    selectable = selectable,
                                    text = text,
                                    accent = accent,
                                    onSelect = onSelect,
                                    dragging = dragging,
                                    scale = scale,
                                    columns = columns,
                                    onEdit = onEdit,
                                    onDelete = onDelete,
                                    onMove = onMove,
                                    onDrop = onDrop,
                                    onDragStart = { draggingIndex = gridIndex },
                                    onDragEnd = { draggingIndex = -1 }
                                )
                            }
                        }
                    }
                    // Pads the short last row up to columns cells. Example: 4 photos plus the add
                    // card in 3 columns leave one empty cell in the second row.
                    repeat(columns - row.size) { Spacer(Modifier.size(cardSize)) }
                }
            }
        }
    }
}

@Composable
private fun AddPhotoCard(
    size: Dp,
    background: Color,
    contentColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier
            .size(size)
            .clickable { onClick() },
        shape = RoundedCornerShape(6.dp),
        color = background
    ) {
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically)
        ) {
            Image(
                painter = painterResource(id = R.drawable.egg_icon_add_red_packet),
                contentDescription = "添加",
                modifier = Modifier.size(16.dp)
            )
            Text("添加", color = contentColor, fontSize = 10.sp, maxLines = 1)
        }
    }
}

@Composable
private fun PhotoCard(
    model: ShopPhotoItemModel,
    index: Int,
    cardSize: Dp,
    background: Color,
    border: Color,
    selectable: Boolean,
    text: Color,
    accent: Color,
    onSelect: (Int) -> Unit,
    dragging: Boolean,
    scale: Float,
    columns: Int,
    onEdit: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onMove: (Int) -> Unit,
    onDrop: (Int, Int, Int) -> Boolean,
    onDragStart: () -> Unit,
    onDragEnd: () -> Unit
) {
    var dragOffset by remember { mutableStateOf(Offset.Zero) }
    val liftPx = with(LocalDensity.current) { 4.dp.roundToPx() }
    // Raises the dragged card 4dp on top of the finger offset. The scale is applied in
    // graphicsLayer, so the card grows without pushing its neighbours.
    val base = if (dragging) IntOffset(0, -liftPx) else IntOffset.Zero
    val delta = dragOffset
    // Drag math uses the grid slot (index), but select, edit and delete report the model's own
    // index. The two agree only while model.index follows list order.
    val photoIndex = model.index

    Surface(
        modifier = Modifier
            .size(cardSize)
            .offset { IntOffset(base.x + delta.x.roundToInt(), base.y + delta.y.roundToInt()) }
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .pointerInput(index, selectable) {
                // With selectable false the block returns at once and no drag detection is
                // installed. The keys restart it when the slot or the flag changes.
                if (!selectable) return@pointerInput
                // The target slot follows the drag distance in whole cards
                var target = index
                // Each axis rounds to whole cards, so half a card is enough to shift one slot.
                // With 144dp cards, a drag of 1.6 cards right and 0.4 up gives index + 2 + 0 *
                // columns. target is never clamped, so onMove and onDrop can get negative or
                // past-the-end slots. onDrop runs only when a drag finishes; a cancelled drag just
                // snaps back. Consuming each change keeps the parent vertical scroll from also
                // taking the movement.
                detectDragGesturesAfterLongPress(
                    onDragStart = { onDragStart() },
                    onDrag = { change, amount ->
                        change.consume()
                        dragOffset += amount
                        val step = cardSize.toPx()
                        target = index + (dragOffset.x / step).roundToInt() +
                            (dragOffset.y / step).roundToInt() * columns
                        onMove(target)
                    },
                    onDragEnd = {
                        onDrop(index, target, columns)
                        dragOffset = Offset.Zero
                        onDragEnd()
                    },
                    onDragCancel = {
                        dragOffset = Offset.Zero
                        onDragEnd()
                    }
                )
            }
            .clickable { onSelect(photoIndex) },
        shape = RoundedCornerShape(6.dp),
        color = background,
        shadowElevation = if (dragging) 8.dp else 0.dp,
        border = BorderStroke(1.dp, border)
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(2.dp),
            contentAlignment = Alignment.Center
        ) {
            // A blank url shows the name as text in place of an image.
            if (model.url.isBlank()) {
                Text(model.name, color = text, fontSize = 10.sp)
            } else {
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(model.url)
                        .crossfade(true)
                        .build(),
                    modifier = Modifier.size(44.dp),
                    contentScale = ContentScale.Fit,
                    contentDescription = "点击预览${model.name}"
                )
            }
            // The edit and delete buttons hide during a drag and never show when selectable is
            // false.
            if (selectable && !dragging) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(2.dp)
                        .border(1.dp, accent, RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "编辑",
                            color = accent,
                            fontSize = 10.sp,
                            modifier = Modifier
                                .size(32.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .clickable { onEdit(photoIndex) }
                                .wrapContentHeight(Alignment.CenterVertically),
                            textAlign = TextAlign.Center
                        )
                        Text(
                            "删除", color = Color(0xFFE34A4A),
                            fontSize = 10.sp,
                            modifier = Modifier
                                .size(32.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .clickable { onDelete(photoIndex) }
                                .wrapContentHeight(Alignment.CenterVertically),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
