/*
 * Shows the user's books and booksets as rows and lets them be reordered by long-pressing and
 * dragging a row. Items are loaded once off the main thread into two lists: sortList holds the
 * committed order and previewSortList holds the order shown during a drag. Drag state lives in
 * state holders owned by the page and passed into top-level helpers. startDrag records the dragged
 * key and start slot, dragBy and applyDragDelta build a clamped offset and rebuild the preview
 * when the nearest slot changes, and finishDrag or cancelDrag end it through clearDragState. While
 * a drag is active, an effect scrolls the list near its edges and feeds the scrolled distance back
 * into the same offset.
 */
package cn.valrorio.book.pages.book.common.book_sort

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Slot height shared by the container height and every slot calculation. BookSortRow sets its own
 * height to 56.dp, so the two values must stay equal or the drawn rows drift away from their
 * slots.
 */
private const val BOOK_SORT_ROW_HEIGHT_DP = 56f
/**
 * Height of the band inside the top and bottom edges of the list where edge auto-scrolling starts.
 */
private const val BOOK_SORT_EDGE_SCROLL_DISTANCE_DP = 72f
/**
 * Largest scroll step per tick of the auto-scroll loop, reached when the finger is at the very
 * edge of the list.
 */
private const val BOOK_SORT_EDGE_SCROLL_MAX_STEP_DP = 18f

/**
 * 账本排序页 当前页面用于调整账本或账套在侧边栏中的展示顺序
 */
@Composable
fun BookCommonBookSortPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // The back click reads this holder, so it always calls the latest onBack even if the caller
    // passes a new lambda.
    val currentOnBack = rememberUpdatedState(onBack)
    val density = LocalDensity.current
    // These conversions to pixels are recomputed on each composition, so they follow density
    // changes.
    val rowHeightPx = with(density) { BOOK_SORT_ROW_HEIGHT_DP.dp.toPx() }
    val edgeScrollDistancePx = with(density) { BOOK_SORT_EDGE_SCROLL_DISTANCE_DP.dp.toPx() }
    val edgeScrollMaxStepPx = with(density) { BOOK_SORT_EDGE_SCROLL_MAX_STEP_DP.dp.toPx() }
    val listState = rememberLazyListState()
    val bgColor = colorResource(R.color.color_F0F0F0)
    val white = colorResource(R.color.color_FFFFFF)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val textColor = colorResource(R.color.color_333333)
    val hintColor = colorResource(R.color.color_8B8B8B)
    // Committed order. It changes only after loading and when a drag finishes with a new order.
    val sortList = remember { mutableStateOf<List<BooksSortItem>>(emptyList()) }
    // Order shown while a drag is active. It is always rebuilt from sortList and never edited step
    // by step.
    val previewSortList = remember { mutableStateOf<List<BooksSortItem>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // An empty string means no drag is active. The auto-scroll effect, the row list and every drag
    // helper check this first.
    val draggedItemKey = remember { mutableStateOf("") }
    // Slot index of the dragged item in sortList when the drag began, or -1 when no drag is
    // active.
    val draggedStartIndex = remember { mutableStateOf(-1) }
    // Slot the dragged item would land in if released now, or -1 when no drag is active.
    val draggedTargetIndex = remember { mutableStateOf(-1) }
    // Pixels the dragged row has moved from its start slot. It is clamped so the row stays between
    // the first and last slot.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // Window bounds of the list, refreshed on every layout pass. The auto-scroll loop needs them
    // to find the edge bands.
    val listTopInWindow = remember { mutableFloatStateOf(0f) }
    val listBottomInWindow = remember { mutableFloatStateOf(0f) }
    // Finger position in window coordinates. Zero means unknown, and the auto-scroll loop then
    // does not scroll.
    val dragPointerYInWindow = remember { mutableFloatStateOf(0f) }

    // Runs once per page entry. Both lists start from the same loaded result, and the loading flag
    // hides the list until it arrives.
    LaunchedEffect(Unit) {
        val initialList = withContext(Dispatchers.IO) {
            loadSortItems()
        }
        sortList.value = initialList
        previewSortList.value = initialList
        loading.value = false
    }

    // Restarts whenever the dragged key changes. Setting the key starts the loop, and clearing it
    // cancels the running loop and starts a run that does nothing.
    LaunchedEffect(draggedItemKey.value) {
        if (draggedItemKey.value.isNotBlank()) {
            // 拖拽期间手指靠近列表上下边缘时持续自动滚动，手指悬停不动也会继续滚动
            while (true) {
                // Also stops the loop if the key is cleared between ticks, before the effect is
                // restarted.
                if (draggedItemKey.value.isBlank()) {
                    break
                }
                val areaTop = listTopInWindow.floatValue
                val areaBottom = listBottomInWindow.floatValue
                val pointerY = dragPointerYInWindow.floatValue
                // No scrolling until the list has real bounds (top below bottom) and a finger
                // position is known.
                val scrollDelta = if (areaTop >= areaBottom || pointerY <= 0f) {
                    0f
                } else if (pointerY < areaTop + edgeScrollDistancePx) {
                    // Speed grows toward the edge. With a 144px band and a 36px maximum step, a
                    // finger 36px below the list top gives ratio (144 - 36) / 144 = 0.75, so the
                    // list scrolls up by 27px this tick.
                    val ratio = ((areaTop + edgeScrollDistancePx - pointerY) / edgeScrollDistancePx)
                        .coerceIn(0f, 1f)
                    -edgeScrollMaxStepPx * ratio
                } else if (pointerY > areaBottom - edgeScrollDistancePx) {
                    // Same as the top edge in the other direction. A finger exactly on the bottom
                    // edge gives ratio 1 and the full positive step.
                    val ratio = ((pointerY - (areaBottom - edgeScrollDistancePx)) / edgeScrollDistancePx)
                        .coerceIn(0f, 1f)
                    edgeScrollMaxStepPx * ratio
                } else {
                    0f
                }
                // Steps of 0.1px or less are skipped so the list is not nudged by tiny amounts.
                if (kotlin.math.abs(scrollDelta) > 0.1f) {
                    // scrollBy returns the distance actually scrolled, which is 0 at the start or
                    // end of the list. At the ends the drag offset therefore stays put.
                    val consumedDelta = listState.scrollBy(scrollDelta)
                    // The rows move with the scrolled content while the finger stays still. Adding
                    // the scrolled distance to the offset keeps the dragged row under the finger.
                    if (kotlin.math.abs(consumedDelta) > 0.1f) {
                        // 自动滚动后要把目标 index 重新算一遍，列表一走人空位也得跟着补上
                        applyDragDelta(
                            rowHeightPx = rowHeightPx,
                            draggedItemKey = draggedItemKey,
                            sortList = sortList,
                            draggedStartIndex = draggedStartIndex,
                            dragOffset = dragOffset,
                            draggedTargetIndex = draggedTargetIndex,
                            previewSortList = previewSortList,
                            delta = consumedDelta
                        )
                    }
                }
                // About one tick per 16 ms. The delay is also the point where a cancelled loop
                // stops.
                delay(16)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "账本/账套排序",
            showBack = true,
            onBackClick = { currentOnBack.value() }
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .background(bgColor)
                .padding(horizontal = 15.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Font sizes go through displayService.getFontSize, so text here scales with that
            // service's setting.
            Text(
                text = "长按右侧排序图标，可拖动调整账本和账套的显示顺序",
                color = hintColor,
                fontSize = displayService.getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // While loading, only a centered placeholder fills the remaining height.
        if (loading.value) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "加载中...",
                    color = hintColor,
                    fontSize = displayService.getFontSize(14f).sp
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .navigationBarsPadding()
                    .onGloballyPositioned {
                        val bounds = it.boundsInWindow()
                        // 边缘滚动要跟着列表实时可视边界走
                        listTopInWindow.floatValue = bounds.top
                        listBottomInWindow.floatValue = bounds.bottom
                    },
                state = listState
            ) {
                // All rows sit in one lazy item and are placed by offset inside it. This lets the
                // dragged row float above its neighbours and lets rows slide between slots instead
                // of being re-laid out by the list.
                item("book_sort_rows") {
                    // During a drag the preview order decides each row's slot, but the dragged row
                    // itself is still placed from its start slot by rowOffset.
                    val rowsList = if (draggedItemKey.value.isNotBlank()) {
                        previewSortList.value
                    } else {
                        sortList.value
                    }
                    // Reserves one slot of height per row, because the rows are placed by offset
                    // and do not give the box its height.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height((max(rowsList.size, 0) * BOOK_SORT_ROW_HEIGHT_DP).dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Keying by item.key keeps each row's animation and gesture state with its
                        // item when the preview reorders, so a moved row slides from its old slot
                        // instead of jumping.
                        rowsList.forEachIndexed { index, item ->
                            key(item.key) {
                                // Only the row whose key matches the dragged key gets the dragging
                                // look and the instant offset.
                                val isDragging = draggedItemKey.value == item.key
                                BookSortRow(
                                    item = item,
                                    isDragging = isDragging,
                                    rowOffsetY = rowOffset(
                                        rowHeightPx = rowHeightPx,
                                        draggedItemKey = draggedItemKey,
                                        draggedStartIndex = draggedStartIndex,
                                        dragOffset = dragOffset,
                                        item = item,
                                        index = index
                                    ),
                                    rowBg = white,
                                    dividerColor = dividerColor,
                                    textColor = textColor,
                                    dragColor = hintColor,
                                    onDragStart = { pointerY ->
                                        startDrag(
                                            sortList = sortList,
                                            previewSortList = previewSortList,
                                            draggedItemKey = draggedItemKey,
                                            draggedStartIndex = draggedStartIndex,
                                            draggedTargetIndex = draggedTargetIndex,
                                            dragOffset = dragOffset,
                                            dragPointerYInWindow = dragPointerYInWindow,
                                            key = item.key,
                                            pointerY = pointerY
                                        )
                                    },
                                    onDrag = { deltaY ->
                                        dragBy(
                                            dragPointerYInWindow = dragPointerYInWindow,
                                            rowHeightPx = rowHeightPx,
                                            draggedItemKey = draggedItemKey,
                                            sortList = sortList,
                                            draggedStartIndex = draggedStartIndex,
                                            dragOffset = dragOffset,
                                            draggedTargetIndex = draggedTargetIndex,
                                            previewSortList = previewSortList,
                                            delta = deltaY
                                        )
                                    },
                                    onDragEnd = {
                                        finishDrag(
                                            draggedItemKey = draggedItemKey,
                                            draggedStartIndex = draggedStartIndex,
                                            draggedTargetIndex = draggedTargetIndex,
                                            dragOffset = dragOffset,
                                            dragPointerYInWindow = dragPointerYInWindow,
                                            previewSortList = previewSortList,
                                            sortList = sortList
                                        )
                                    },
                                    onDragCancel = {
                                        cancelDrag(
                                            sortList = sortList,
                                            previewSortList = previewSortList,
                                            draggedItemKey = draggedItemKey,
                                            draggedStartIndex = draggedStartIndex,
                                            draggedTargetIndex = draggedTargetIndex,
                                            dragOffset = dragOffset,
                                            dragPointerYInWindow = dragPointerYInWindow
                                        )
                                    }
                                )
                            }
                        }
                    }
                }
                // Blank space after the rows in the page background colour.
                item("bottom_space") {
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
}

/**
 * 拖拽期间生成预览顺序。
 */
private fun moved(list: List<BooksSortItem>, from: Int, to: Int): List<BooksSortItem> {
    // Returns the same list when an index is out of range or nothing moves. Otherwise it returns a
    // copy with the item taken out and put back so it ends exactly at to. Example: [A, B, C, D]
    // from 1 to 3 gives [A, C, D, B].
    if (from !in list.indices || to !in list.indices || from == to) return list
    val next = list.toMutableList()
    val item = next.removeAt(from)
    next.add(to, item)
    return next
}

/**
 * Compares only the item keys position by position, so lists with the same keys in the same order
 * count as equal even if other fields differ.
 */
private fun hasSameOrder(
    left: List<BooksSortItem>,
    right: List<BooksSortItem>
): Boolean {
    if (left.size != right.size) return false
    return left.indices.all { left[it].key == right[it].key }
}

/**
 * Puts every drag field back to its "no drag" value. Clearing the key is what ends the auto-scroll
 * loop.
 */
private fun clearDragState(
    draggedItemKey: MutableState<String>,
    draggedStartIndex: MutableState<Int>,
    draggedTargetIndex: MutableState<Int>,
    dragOffset: MutableFloatState,
    dragPointerYInWindow: MutableFloatState
) {
    draggedItemKey.value = ""
    draggedStartIndex.value = -1
    draggedTargetIndex.value = -1
    dragOffset.floatValue = 0f
    dragPointerYInWindow.floatValue = 0f
}

private fun startDrag(
    sortList: MutableState<List<BooksSortItem>>,
    previewSortList: MutableState<List<BooksSortItem>>,
    draggedItemKey: MutableState<String>,
    draggedStartIndex: MutableState<Int>,
    draggedTargetIndex: MutableState<Int>,
    dragOffset: MutableFloatState,
    dragPointerYInWindow: MutableFloatState,
    key: String,
    pointerY: Float
) {
    // The start slot is looked up by key in the committed list, not taken from the displayed
    // position. An unknown key starts no drag and leaves all state as it was.
    val startIndex = sortList.value.indexOfFirst { it.key == key }
    if (startIndex !in sortList.value.indices) return

    // The preview starts as the committed order, so nothing moves on screen until the finger
    // crosses half a row.
    previewSortList.value = sortList.value
    draggedItemKey.value = key
    draggedStartIndex.value = startIndex
    draggedTargetIndex.value = startIndex
    dragOffset.floatValue = 0f
    // 记录手指在窗口中的纵向位置，供边缘自动滚动判断使用
    dragPointerYInWindow.floatValue = pointerY
}

/**
 * Shared by finger moves and auto-scroll. It updates the offset and rebuilds the preview only when
 * the target slot changes.
 */
private fun applyDragDelta(
    rowHeightPx: Float,
    draggedItemKey: MutableState<String>,
    sortList: MutableState<List<BooksSortItem>>,
    draggedStartIndex: MutableState<Int>,
    dragOffset: MutableFloatState,
    draggedTargetIndex: MutableState<Int>,
    previewSortList: MutableState<List<BooksSortItem>>,
    delta: Float
) {
    // Ignores deltas that arrive when no drag is active, and cases where the start slot is invalid
    // or the row height is not positive.
    if (draggedItemKey.value.isBlank()) return
    if (draggedStartIndex.value !in sortList.value.indices || rowHeightPx <= 0f) return

    // Example: with 5 items, start slot 1 and a row height of 112px, the offset is held between
    // -112px (first slot) and (4 - 1) * 112 = 336px (last slot).
    val maxOffset = (sortList.value.lastIndex - draggedStartIndex.value) * rowHeightPx
    val minOffset = -draggedStartIndex.value * rowHeightPx
    dragOffset.floatValue = (dragOffset.floatValue + delta).coerceIn(minOffset, maxOffset)

    // Rounding switches slot once the row passes half of the next one. An offset of 170px at 112px
    // rows is 1.52, which rounds to 2, so start slot 1 targets slot 3.
    val targetIndex = (
            draggedStartIndex.value + (dragOffset.floatValue / rowHeightPx).roundToInt()
            ).coerceIn(0, sortList.value.lastIndex)

    // Skipping an unchanged target avoids building a new list and recomposing on every pixel of
    // movement.
    if (targetIndex == draggedTargetIndex.value) return

    // The preview is always built from the committed list and the start slot. Dragging back to the
    // start therefore restores the original order exactly.
    previewSortList.value = moved(
        list = sortList.value,
        from = draggedStartIndex.value,
        to = targetIndex
    )
    draggedTargetIndex.value = targetIndex
}

private fun dragBy(
    dragPointerYInWindow: MutableFloatState,
    rowHeightPx: Float,
    draggedItemKey: MutableState<String>,
    sortList: MutableState<List<BooksSortItem>>,
    draggedStartIndex: MutableState<Int>,
    dragOffset: MutableFloatState,
    draggedTargetIndex: MutableState<Int>,
    previewSortList: MutableState<List<BooksSortItem>>,
    delta: Float
) {
    // Finger moves are added to the stored window position. Auto-scroll does not change it,
    // because the finger has not moved on screen.
    dragPointerYInWindow.floatValue = dragPointerYInWindow.floatValue + delta
    applyDragDelta(
        rowHeightPx = rowHeightPx,
        draggedItemKey = draggedItemKey,
        sortList = sortList,
        draggedStartIndex = draggedStartIndex,
        dragOffset = dragOffset,
        draggedTargetIndex = draggedTargetIndex,
        previewSortList = previewSortList,
        delta = delta
    )
}

private fun finishDrag(
    draggedItemKey: MutableState<String>,
    draggedStartIndex: MutableState<Int>,
    draggedTargetIndex: MutableState<Int>,
    dragOffset: MutableFloatState,
    dragPointerYInWindow: MutableFloatState,
    previewSortList: MutableState<List<BooksSortItem>>,
    sortList: MutableState<List<BooksSortItem>>
) {
    // When no drag is active, this only resets the state and saves nothing.
    if (draggedItemKey.value.isBlank()) {
        clearDragState(draggedItemKey, draggedStartIndex, draggedTargetIndex, dragOffset, dragPointerYInWindow)
        return
    }

    // 落点后直接登记最终顺序并立即清掉拖拽状态
    val finalList = previewSortList.value.ifEmpty { sortList.value }
    val changed = !hasSameOrder(sortList.value, finalList)
    previewSortList.value = finalList
    // Both lists take the final order before the state is cleared, so the rows show it as soon as
    // the preview stops being used.
    sortList.value = finalList
    clearDragState(draggedItemKey, draggedStartIndex, draggedTargetIndex, dragOffset, dragPointerYInWindow)
    // Releasing the item in its original slot leaves the order unchanged, so nothing is stored,
    // fired or submitted.
    if (!changed) return

    // Passes the new order to BookSortStore.applyMemoryOrder, fires "book.drawer.sort" with the
    // current time in milliseconds as its token, and then submits. A failure shows a toast with
    // the error message, or fixed text when the message is null.
    BookSortStore.applyMemoryOrder(finalList)
    EventUtil.fire("book.drawer.sort", mapOf("token" to System.currentTimeMillis()))
    BookSortStore.submit(
        items = finalList,
        onFailure = { error ->
            Uni.showFailToast(error.message ?: "排序保存失败")
        }
    )
}

private fun cancelDrag(
    sortList: MutableState<List<BooksSortItem>>,
    previewSortList: MutableState<List<BooksSortItem>>,
    draggedItemKey: MutableState<String>,
    draggedStartIndex: MutableState<Int>,
    draggedTargetIndex: MutableState<Int>,
    dragOffset: MutableFloatState,
    dragPointerYInWindow: MutableFloatState
) {
    // Cancelling throws away the preview, so the rows go back to the committed order.
    previewSortList.value = sortList.value
    clearDragState(draggedItemKey, draggedStartIndex, draggedTargetIndex, dragOffset, dragPointerYInWindow)
}

/**
 * The dragged row is placed from its start slot plus the offset, so it follows the finger.
 * Example: start slot 1, offset 170px and 112px rows give 282px. Every other row sits at its index
 * in the displayed list.
 */
private fun rowOffset(
    rowHeightPx: Float,
    draggedItemKey: MutableState<String>,
    draggedStartIndex: MutableState<Int>,
    dragOffset: MutableFloatState,
    item: BooksSortItem,
    index: Int
): Float {
    return if (draggedItemKey.value == item.key && draggedStartIndex.value >= 0) {
        draggedStartIndex.value * rowHeightPx + dragOffset.floatValue
    } else {
        index * rowHeightPx
    }
}

@Composable
private fun BookSortRow(
    item: BooksSortItem,
    isDragging: Boolean,
    rowOffsetY: Float,
    rowBg: Color,
    dividerColor: Color,
    textColor: Color,
    dragColor: Color,
    onDragStart: (Float) -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit
) {
    // The gesture block is keyed only on item.key and is not restarted when new lambdas arrive.
    // Reading these holders inside it calls the latest callbacks.
    val latestOnDragStart = rememberUpdatedState(onDragStart)
    val latestOnDrag = rememberUpdatedState(onDrag)
    val latestOnDragEnd = rememberUpdatedState(onDragEnd)
    val latestOnDragCancel = rememberUpdatedState(onDragCancel)
    // Measured after the offset is applied, so it includes the row's current animated position in
    // the window.
    val rowTopInWindow = remember { mutableFloatStateOf(0f) }
    // The dragged row moves with no animation so it tracks the finger, while the others slide to
    // new slots over 180 ms.
    val animatedOffset by animateFloatAsState(
        targetValue = rowOffsetY,
        animationSpec = tween(if (isDragging) 0 else 180),
        label = "BookSortRowOffset"
    )
    val rowModifier = Modifier
        .fillMaxWidth()
        .height(56.dp)
        .zIndex(if (isDragging) 1f else 0f)
        .offset { IntOffset(0, animatedOffset.roundToInt()) }
        .then(
            if (isDragging) {
                Modifier.shadow(8.dp)
            } else {
                Modifier
            }
        )
        .background(rowBg)
        .onGloballyPositioned {
            rowTopInWindow.floatValue = it.boundsInWindow().top
        }
        .pointerInput(item.key) {
            detectDragGesturesAfterLongPress(
                onDragStart = { position ->
                    // 长按后才进入拖拽，避免和列表滚动冲突
                    latestOnDragStart.value(rowTopInWindow.floatValue + position.y)
                },
                onDragEnd = { latestOnDragEnd.value() },
                onDragCancel = { latestOnDragCancel.value() },
                onDrag = { change, dragAmount ->
                    change.consume()
                    latestOnDrag.value(dragAmount.y)
                }
            )
        }

    Column(modifier = rowModifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The bookset type is checked first, so the overview flag only changes the icon for
            // non-bookset items.
            androidx.compose.foundation.Image(
                painter = painterResource(
                    if (item.type == "bookset") {
                        R.drawable.bookset
                    } else if (item.overview) {
                        R.drawable.book_overview
                    } else {
                        R.drawable.book
                    }
                ),
                contentDescription = null,
                modifier = Modifier
                    .width(27.dp)
                    .height(17.dp),
                contentScale = ContentScale.Fit
            )

            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.name,
                    color = textColor,
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = displayService.getFontSize(18f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = bookSortCountText(item),
                        color = dragColor,
                        fontSize = displayService.getFontSize(11f).sp,
                        lineHeight = displayService.getFontSize(13f).sp,
                        maxLines = 1
                    )
                    VerticalDivider(
                        modifier = Modifier
                            .padding(horizontal = 4.dp)
                            .height(10.dp),
                        thickness = 0.5.dp,
                        color = dividerColor
                    )
                    Text(
                        text = bookSortIdentity(item),
                        color = dragColor,
                        fontSize = displayService.getFontSize(11f).sp,
                        lineHeight = displayService.getFontSize(13f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            // Drag handle icon. It draws only and does not handle any gesture.
            Image(
                painter = painterResource(id = R.drawable.drag),
                contentDescription = null,
                modifier = Modifier
                    .width(20.dp)
                    .height(25.dp),
                contentScale = ContentScale.Fit
            )
        }

        // Thin divider along the bottom of each row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(dividerColor)
        )
    }
}

private fun bookSortCountText(item: BooksSortItem): String {
    // Booksets show their member count and other items show the book's contact count. A missing
    // bookset or book shows 0.
    return if (item.type == "bookset") {
        "账套 ${item.bookset?.members ?: 0}人"
    } else {
        "${if (item.overview) "总账" else "账本"} ${item.book?.contactCount ?: 0}人"
    }
}

private fun bookSortIdentity(item: BooksSortItem): String {
    val bookset = item.bookset
    // A bookset item whose bookset is null falls through to the book branch below.
    if (item.type == "bookset" && bookset != null) {
        // The current user's own bookset shows the creator label whatever its stored role is.
        if (bookset.uid == userService.runtimeUserId) {
            return "创建人"
        }
        // Role text is trimmed and matched with or without its prefix. Any other value has the
        // prefix removed, and a blank result falls back to the member label.
        return when (bookset.role.trim()) {
            "账套创建人", "创建人" -> "创建人"
            "账套管理员", "管理员" -> "管理员"
            "账套成员", "成员" -> "成员"
            else -> bookset.role.removePrefix("账套").ifBlank { "成员" }
        }
    }

    // Items without a book show the default member label.
    val book = item.book ?: return "账本成员"
    // Branches are checked top to bottom. The first three bookRole cases win over a non-blank
    // roleName, and roleName wins over the remaining bookRole cases.
    return when {
        book.bookRole == "管理员" -> "创建人"
        book.bookRole == "合伙人" && book.managerRole -> "管理员"
        book.bookRole == "合伙人" -> "合伙人"
        book.roleName.isNotBlank() -> book.roleName.trim()
        book.bookRole == "核心员工" -> "核心成员"
        book.bookRole == "员工" -> "账本成员"
        book.bookRole.isNotBlank() -> book.bookRole
        else -> "账本成员"
    }
}
