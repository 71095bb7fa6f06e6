/*
 * Shows a list of shops and markets that the user reorders by long-press dragging, then saves the
 * new order. Items load once off the main thread into two lists: sortList holds the committed
 * order, and previewSortList holds the order shown during a drag. Each row passes its drag events
 * up to the page, which turns the accumulated offset into a target index and rebuilds the preview
 * from the committed list. On release the page commits the preview, passes it to ShopSortStore,
 * fires an event and submits it. While a drag is active, a loop scrolls the list near its edges
 * and feeds the scrolled distance back into the drag.
 */
package cn.valrorio.shop.pages.shop.common.shop_sort

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import cn.valrorio.shop.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import coil.compose.AsyncImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import kotlin.math.abs
import kotlin.math.max
import androidx.compose.ui.unit.times
import cn.valrorio.shop.pages.home.components.LoadShopSortItems
import kotlin.math.roundToInt

/**
 * Used both for each row's laid-out height and for the pixel-to-index math in applyDragDelta and
 * rowOffset, so the two stay in step only while every row is exactly this tall.
 */
private const val SHOP_SORT_ROW_HEIGHT_DP = 60f

/**
 * Distance from the list's top or bottom edge within which the pointer starts auto-scrolling.
 */
private const val SHOP_SORT_EDGE_SCROLL_DISTANCE_DP = 72f

/**
 * Per-tick scroll at the very edge; the loop scales it linearly down to zero at
 * SHOP_SORT_EDGE_SCROLL_DISTANCE_DP.
 */
private const val SHOP_SORT_EDGE_SCROLL_MAX_STEP_DP = 18f

@Composable
fun ShopCommonShopSortPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    // Held as updated state so the NavBar callback always calls the most recent onBack.
    val latestOnBack = rememberUpdatedState(onBack)
    val density = LocalDensity.current
    // Pixel versions of the dp constants, because drag deltas, scroll amounts and window bounds
    // all arrive in pixels.
    val rowHeightPx = with(density) { SHOP_SORT_ROW_HEIGHT_DP.dp.toPx() }
    val edgeScrollDistancePx = with(density) { SHOP_SORT_EDGE_SCROLL_DISTANCE_DP.dp.toPx() }
    val edgeScrollMaxStepPx = with(density) { SHOP_SORT_EDGE_SCROLL_MAX_STEP_DP.dp.toPx() }
    val listState = rememberLazyListState()
    val bgColor = colorResource(R.color.color_F0F0F0)
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val textColor = colorResource(R.color.color_333333)
    val subTextColor = colorResource(R.color.color_8B8B8B)
    // sortList is the committed order; previewSortList is what gets rendered while a drag is in
    // progress.
    val sortList = remember { mutableStateOf<List<ShopSortItem>>(emptyList()) }
    val previewSortList = remember { mutableStateOf<List<ShopSortItem>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // An empty key means no drag. Every check uses isBlank, so an item with a blank key can never
    // start a drag.
    val draggedItemKey = remember { mutableStateOf("") }
    // Index of the dragged item in sortList when the drag began, or -1 when idle.
    val draggedStartIndex = remember { mutableStateOf(-1) }
    val draggedTargetIndex = remember { mutableStateOf(-1) }
    // Vertical pixel distance of the dragged row from its starting slot, clamped in applyDragDelta
    // to the list's first and last slots.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // Window-space bounds of the LazyColumn, written by onGloballyPositioned and read only by the
    // auto-scroll loop.
    val listTopInWindow = remember { mutableFloatStateOf(0f) }
    val listBottomInWindow = remember { mutableFloatStateOf(0f) }
    // Pointer Y in window coordinates. Zero means unknown, and the auto-scroll loop skips any tick
    // where it is not positive.
    val dragPointerYInWindow = remember { mutableFloatStateOf(0f) }

    // Runs once per composition entry. Both lists are seeded with the same loaded list so the
    // preview starts equal to the committed order.
    LaunchedEffect(Unit) {
        val items = withContext(Dispatchers.IO) {
            LoadShopSortItems()(this)
        }
        sortList.value = items
        previewSortList.value = items
        loading.value = false
    }

    // Removing first and then inserting at to leaves the item at index to of the result, e.g.
    // [A,B,C,D] from 1 to 3: remove B gives [A,C,D], insert at 3 gives [A,C,D,B]. An out-of-range
    // index or from == to returns the input unchanged.
    fun moveItem(list: List<ShopSortItem>, from: Int, to: Int): List<ShopSortItem> {
        if (from !in list.indices || to !in list.indices || from == to) {
            return list
        }
        val mutable = list.toMutableList()
        mutable.add(to, mutable.removeAt(from))
        return mutable
    }

    // Resets every drag field to its idle value but leaves previewSortList alone; callers set it
    // themselves before or after.
    fun clearDragState() {
        draggedItemKey.value = ""
        draggedStartIndex.value = -1
        draggedTargetIndex.value = -1
        dragOffset.floatValue = 0f
        dragPointerYInWindow.floatValue = 0f
    }

    // A key not found in the committed list is ignored, so no drag state is set. The preview is
    // reset to the committed order so that each drag starts from it.
    fun startDrag(key: String, pointerY: Float) {
        val index = sortList.value.indexOfFirst { it.key == key }
        if (index !in sortList.value.indices) {
            return
        }
        previewSortList.value = sortList.value
        draggedItemKey.value = key
        draggedStartIndex.value = index
        draggedTargetIndex.value = index
        dragOffset.floatValue = 0f
        dragPointerYInWindow.floatValue = pointerY
    }

    // Does nothing when no drag is active or the start index no longer fits the list.
    fun applyDragDelta(delta: Float) {
        if (draggedItemKey.value.isBlank()) {
            return
        }
        val currentSize = sortList.value.size
        val fromIndex = draggedStartIndex.value
        if (fromIndex !in 0 until currentSize || rowHeightPx <= 0f) {
            return
        }

        // Example at 150px rows, dragging index 2 of 5: offset is clamped to [-300, 300]. An
        // offset of 80 gives 80/150 ≈ 0.53, which rounds to 1, so the target is 3.
        val minOffset = -fromIndex * rowHeightPx
        val maxOffset = (sortList.value.lastIndex - fromIndex) * rowHeightPx
        dragOffset.floatValue = (dragOffset.floatValue + delta).coerceIn(minOffset, maxOffset)
        val nextTarget = (fromIndex + (dragOffset.floatValue / rowHeightPx).roundToInt())
            .coerceIn(0, sortList.value.lastIndex)
        // The preview is always rebuilt from sortList and the start index, never from the previous
        // preview, so it reflects exactly one move. It is recomputed only when the target changes.
        if (nextTarget != draggedTargetIndex.value) {
            previewSortList.value = moveItem(sortList.value, fromIndex, nextTarget)
            draggedTargetIndex.value = nextTarget
        }
    }

    // Finger movement shifts both the pointer position and the row. Auto-scroll calls
    // applyDragDelta directly instead, because the finger stays still while the content moves
    // under it.
    fun dragBy(delta: Float) {
        dragPointerYInWindow.floatValue += delta
        applyDragDelta(delta)
    }

    // A release with no active drag just clears state.
    fun finishDrag() {
        if (draggedItemKey.value.isBlank()) {
            clearDragState()
            return
        }
        // Falls back to the committed list if the preview is somehow empty, so a commit can never
        // wipe the list.
        val nextList = previewSortList.value.ifEmpty { sortList.value }
        // Changes are detected by comparing key sequences only, so dropping a row back into its
        // own slot saves nothing.
        val hasChanged = sortList.value.map { it.key } != nextList.map { it.key }
        sortList.value = nextList
        previewSortList.value = nextList
        clearDragState()
        if (!hasChanged) {
            return
        }

        // The in-memory order and the event go out before the submit call, so listeners see the
        // new order whatever the submit result. A failure only shows a toast with the error
        // message or a fixed fallback.
        ShopSortStore.applyMemoryOrder(nextList)
        EventUtil.fire(
            "shop.drawer.sort",
            mapOf("token" to System.currentTimeMillis())
        )
        ShopSortStore.submit(
            items = nextList,
            onFailure = { error ->
                Uni.showFailToast(error.message ?: "排序保存失败")
            }
        )
    }

    // Restarts whenever the dragged key changes and loops about every 16ms until the key becomes
    // blank, which ends the coroutine when the drag stops.
    LaunchedEffect(draggedItemKey.value) {
        while (draggedItemKey.value.isNotBlank()) {
            val listTop = listTopInWindow.floatValue
            val listBottom = listBottomInWindow.floatValue
            val pointerY = dragPointerYInWindow.floatValue
            // Requires measured list bounds and a known pointer position.
            if (listTop < listBottom && pointerY > 0f) {
                val topDistance = pointerY - listTop
                val bottomDistance = listBottom - pointerY
                val autoScrollDelta = when {
                    // Example at 180px edge distance and 45px max step: a pointer 60px below the
                    // top gives (180-60)/180 ≈ 0.67, so it scrolls -30px per tick. The top case is
                    // checked first, so it wins when both edges are close.
                    topDistance < edgeScrollDistancePx -> {
                        -edgeScrollMaxStepPx * ((edgeScrollDistancePx - topDistance) / edgeScrollDistancePx)
                            .coerceIn(0f, 1f)
                    }

                    bottomDistance < edgeScrollDistancePx -> {
                        edgeScrollMaxStepPx * ((edgeScrollDistancePx - bottomDistance) / edgeScrollDistancePx)
                            .coerceIn(0f, 1f)
                    }

                    else -> 0f
                }
                // Tiny deltas are skipped. The amount the list actually scrolled is added to the
                // drag offset so the row stays under the finger. At the scroll limits, consumed is
                // about zero and the drag offset is left alone.
                if (abs(autoScrollDelta) > 0.1f) {
                    val consumed = listState.scrollBy(autoScrollDelta)
                    if (abs(consumed) > 0.1f) {
                        applyDragDelta(consumed)
                    }
                }
            }
            delay(16L)
        }
    }

    // The dragged row is placed from its original slot plus the drag offset, so it follows the
    // finger. Every other row sits at its index in the visible (preview) list and therefore slides
    // into the vacated gap.
    fun rowOffset(item: ShopSortItem, index: Int): Float {
        if (draggedItemKey.value == item.key && draggedStartIndex.value >= 0) {
            return draggedStartIndex.value * rowHeightPx + dragOffset.floatValue
        }
        return index * rowHeightPx
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
    ) {
        NavBar(
            title = "店铺/市场排序",
            onBackClick = { latestOnBack.value() }
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .background(bgColor)
                .padding(horizontal = 15.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = "长按右侧排序图标，可拖动调整店铺和市场的显示顺序",
                color = subTextColor,
                fontSize = getDisplayService().getFontSize(12f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // While loading, a placeholder fills the remaining height and return@Column skips building
        // the list.
        if (loading.value) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "加载中...",
                    color = subTextColor,
                    fontSize = getDisplayService().getFontSize(14f).sp
                )
            }
            return@Column
        }

        // Recording the list's window bounds on every layout keeps the auto-scroll edge checks
        // accurate.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .navigationBarsPadding()
                .onGloballyPositioned { coordinates ->
                    val bounds = coordinates.boundsInWindow()
                    listTopInWindow.floatValue = bounds.top
                    listBottomInWindow.floatValue = bounds.bottom
                },
            state = listState
        ) {
            // All rows live inside one lazy item, in a Box whose height is row count × row height.
            // Rows are stacked only through their offsets, so reordering never changes the lazy
            // list's own items.
            item(key = "shop_sort_rows") {
                // The preview is shown only during a drag, so a drag cancelled or finished without
                // change falls back to the committed order.
                val visibleList = if (draggedItemKey.value.isBlank()) {
                    sortList.value
                } else {
                    previewSortList.value
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(max(visibleList.size, 0) * SHOP_SORT_ROW_HEIGHT_DP.dp)
                ) {
                    visibleList.forEachIndexed { index, item ->
                        key(item.key) {
                            ShopSortRow(
                                item = item,
                                isDragging = draggedItemKey.value == item.key,
                                rowOffsetY = rowOffset(item, index),
                                rowBg = whiteColor,
                                dividerColor = dividerColor,
                                textColor = textColor,
                                subTextColor = subTextColor,
                                onDragStart = { pointerY -> startDrag(item.key, pointerY) },
                                onDrag = { delta -> dragBy(delta) },
                                onDragEnd = { finishDrag() },
                                onDragCancel = {
                                    previewSortList.value = sortList.value
                                    clearDragState()
                                }
                            )
                        }
                    }
                }
            }

            // A fixed empty tail after the rows.
            item(key = "bottom_space") {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp)
                        .background(bgColor)
                )
            }
        }
    }
}

@Composable
private fun ShopSortRow(
    item: ShopSortItem,
    isDragging: Boolean,
    rowOffsetY: Float,
    rowBg: Color,
    dividerColor: Color,
    textColor: Color,
    subTextColor: Color,
    onDragStart: (Float) -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit,
) {
    // Latest-value holders let the gesture detector, keyed only on item.key, call current
    // callbacks without restarting pointerInput. Restarting it would cut off a drag in progress.
    val latestOnDragStart = rememberUpdatedState(onDragStart)
    val latestOnDrag = rememberUpdatedState(onDrag)
    val latestOnDragEnd = rememberUpdatedState(onDragEnd)
    val latestOnDragCancel = rememberUpdatedState(onDragCancel)
    // Row top in window coordinates, used to turn the touch offset local to the row into a window
    // Y for the auto-scroll loop.
    val rowTopInWindow = remember { mutableFloatStateOf(0f) }
    // A zero duration while dragging makes the row track the finger exactly. Other rows take 180ms
    // to glide to their new slot.
    val animatedRowOffsetY = animateFloatAsState(
        targetValue = rowOffsetY,
        animationSpec = tween(
            durationMillis = if (isDragging) {
                0
            } else {
                180
            }
        ),
        label = "ShopSortRowOffset"
    )
    val portraitPlaceholder = painterResource(R.drawable.portrait)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(SHOP_SORT_ROW_HEIGHT_DP.dp)
            .zIndex(if (isDragging) 1f else 0f)
            .offset { IntOffset(0, animatedRowOffsetY.value.roundToInt()) }
            .then(
                if (isDragging) {
                    Modifier.shadow(8.dp)
                } else {
                    Modifier
                }
            )
            .background(rowBg)
            .onGloballyPositioned { coordinates ->
                rowTopInWindow.floatValue = coordinates.boundsInWindow().top
            }
            .pointerInput(item.key) {
                detectDragGesturesAfterLongPress(
                    onDragStart = { offset ->
                        latestOnDragStart.value(rowTopInWindow.floatValue + offset.y)
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        latestOnDrag.value(dragAmount.y)
                    },
                    onDragEnd = { latestOnDragEnd.value() },
                    onDragCancel = { latestOnDragCancel.value() }
                )
            }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(39.dp),
                contentAlignment = Alignment.TopStart
            ) {
                AsyncImage(
                    model = item.shop.storePortrait,
                    contentDescription = null,
                    modifier = Modifier
                        .matchParentSize()
                        .border(2.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(5.dp))
                        .clip(RoundedCornerShape(5.dp)),
                    placeholder = portraitPlaceholder,
                    error = painterResource(R.drawable.portrait),
                    contentScale = ContentScale.Crop
                )
                // Markets get a tag image overlaid at the top-left of the portrait.
                if (item.shop.market) {
                    Image(
                        painter = painterResource(R.drawable.tag_market),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 2.dp, top = 2.dp)
                            .size(20.dp)
                    )
                }
            }

            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp)
            ) {
                Text(
                    text = item.name,
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    maxLines = 1,
                    lineHeight = getDisplayService().getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = shopScopeText(item.shop),
                        color = subTextColor,
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        lineHeight = getDisplayService().getFontSize(13f).sp,
                        maxLines = 1
                    )
                    VerticalDivider(
                        modifier = Modifier
                            .height(10.dp)
                            .padding(horizontal = 4.dp),
                        thickness = 0.5.dp,
                        color = dividerColor
                    )
                    Text(
                        text = shopIdentityText(item.shop),
                        color = subTextColor,
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        lineHeight = getDisplayService().getFontSize(13f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // The handle image only shows where to press; it has no gesture handling of its own.
            Image(
                modifier = Modifier
                    .width(20.dp)
                    .height(25.dp),
                painter = painterResource(R.drawable.drag),
                contentDescription = null,
                contentScale = ContentScale.Fit
            )
        }

        // Bottom divider drawn inside the fixed row height, under the content Row, which takes the
        // rest through weight(1f).
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(dividerColor)
        )
    }
}

/**
 * For a market the subtitle counts the entries in markets; for a shop it shows contactCount.
 */
private fun shopScopeText(shop: Shop): String {
    return if (shop.market) {
        "市场 ${shop.markets.size}家"
    } else {
        "店铺 ${shop.contactCount}人"
    }
}

/**
 * Maps the storeRole string to a display label. Two specific role values get their own labels, and
 * any other value, including an unrecognised one, falls back to the member label.
 */
private fun shopIdentityText(shop: Shop): String {
    return when (shop.storeRole) {
        "管理员" -> "创建人"
        "管理者" -> "管理员"
        else -> "成员"
    }
}
