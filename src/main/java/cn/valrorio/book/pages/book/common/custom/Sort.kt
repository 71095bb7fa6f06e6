/*
 * Shows a page where the user reorders a list by long-pressing a row's drag handle and dragging
 * it, then publishes the new order as an event. Route parameters are unwrapped and coerced into a
 * title, an event name, two delivery flags and a list of items. While a drag runs, the page keeps
 * a committed list and a preview list rebuilt from the drag offset. Rows are placed by offset
 * inside a fixed-height box, so displaced rows animate to their slots while the dragged row
 * follows the pointer. A per-frame loop scrolls near the list edges and feeds the scrolled
 * distance back into the drag offset; the order is committed and emitted only when a drag that
 * changed position ends or the user backs out.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import coil.compose.AsyncImage
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Row height in dp. The row layout, the content height and the mapping from drag offset to index
 * all use it, so those three stay consistent.
 */
private const val SORT_ROW_HEIGHT_DP = 52

/**
 * Band, in dp, at the list's top and bottom edges where a held pointer triggers auto-scroll. The
 * scroll speed grows the deeper the pointer sits in the band.
 */
private const val SORT_EDGE_SCROLL_DISTANCE_DP = 72f

/**
 * Largest per-frame scroll step in dp, reached when the pointer is at or beyond the list edge.
 */
private const val SORT_EDGE_SCROLL_MAX_STEP_DP = 18f

/**
 * Fraction of the visible list height added as empty space below the last row.
 */
private const val SORT_BOTTOM_SPACING_RATIO = 0.2f

/**
 * Forwards every argument unchanged to BookCommonCustomSortPage.
 */
@Composable
fun CustomSort(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonCustomSortPage(
        params = params,
        modifier = modifier,
        onBack = onBack
    )
}

/**
 * Another entry point that forwards to BookCommonCustomSortPage.
 */
@Composable
fun SortPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonCustomSortPage(
        params = params,
        modifier = modifier,
        onBack = onBack
    )
}

/**
 * Another entry point that forwards to BookCommonCustomSortPage.
 */
@Composable
fun CommonCustomSortPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonCustomSortPage(
        params = params,
        modifier = modifier,
        onBack = onBack
    )
}

/**
 * Another entry point that forwards to BookCommonCustomSortPage.
 */
@Composable
fun CommonCustomSortPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonCustomSortPage(
        params = params,
        modifier = modifier,
        onBack = onBack
    )
}

/**
 * All page state lives in remembered variables. The local functions below close over that state,
 * so every drag callback reads and writes the current values rather than copies.
 */
@Composable
fun BookCommonCustomSortPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    val pageBg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val lineColor = colorResource(R.color.color_DCDCDC)
    val titleColor = colorResource(R.color.color_333333)
    val iconColor = colorResource(R.color.color_8B8B8B)

    // Read through .value at call time, so backing out always invokes the most recent onBack
    // passed in.
    val latestOnBack = rememberUpdatedState(onBack)
    val density = LocalDensity.current
    // Pixel sizes are recomputed per composition from the current density; at density 3, for
    // example, a 52dp row is 156px.
    val rowHeightPx = with(density) { SORT_ROW_HEIGHT_DP.dp.toPx() }
    val edgeScrollDistancePx = with(density) { SORT_EDGE_SCROLL_DISTANCE_DP.dp.toPx() }
    val edgeScrollMaxStepPx = with(density) { SORT_EDGE_SCROLL_MAX_STEP_DP.dp.toPx() }
    val scrollState = rememberScrollState()

    // These defaults match the fallbacks in toCommonSortInitialState, so the page has a title and
    // an event name before the launch effect runs.
    var title by remember { mutableStateOf("排序") }
    var event by remember { mutableStateOf("sort-item") }
    var stickyEvent by remember { mutableStateOf(false) }
    var retainEvent by remember { mutableStateOf(false) }
    // sortList is the committed order. previewSortList is the order shown during a drag: sortList
    // with the dragged item moved to the current target index.
    var sortList by remember { mutableStateOf<List<CommonSortItem>>(emptyList()) }
    var previewSortList by remember { mutableStateOf<List<CommonSortItem>>(emptyList()) }

    // A blank draggedItemKey means no drag is in progress, and -1 marks an unset index.
    // dragOffsetY is the dragged row's travel since the drag started, in px, including distance
    // added by auto-scroll.
    var draggedItemKey by remember { mutableStateOf("") }
    var dragStartIndex by remember { mutableStateOf(-1) }
    var dragTargetIndex by remember { mutableStateOf(-1) }
    var dragOffsetY by remember { mutableFloatStateOf(0f) }
    var moved by remember { mutableStateOf(false) }
    // Window-space pointer Y and list bounds, compared by the auto-scroll loop to decide whether
    // the pointer sits in an edge band.
    var dragPointerYInWindow by remember { mutableFloatStateOf(0f) }
    var listTopInWindow by remember { mutableFloatStateOf(0f) }
    var listBottomInWindow by remember { mutableFloatStateOf(0f) }

    // Reruns whenever params change. It replaces the items, clears any drag in progress and
    // scrolls back to the top; items are renumbered so each index matches its position.
    LaunchedEffect(params) {
        val initialState = toCommonSortInitialState(params)
        title = initialState.title
        event = initialState.event
        stickyEvent = initialState.stickyEvent
        retainEvent = initialState.retainEvent
        sortList = resetIndexes(initialState.items)
        previewSortList = sortList
        draggedItemKey = ""
        dragStartIndex = -1
        dragTargetIndex = -1
        dragOffsetY = 0f
        moved = false
        dragPointerYInWindow = 0f
        scrollState.scrollTo(0)
    }

    // The lookup defaults to the committed list. A blank key returns -1, so an empty
    // draggedItemKey never matches an item.
    fun findIndexByKey(key: String, source: List<CommonSortItem> = sortList): Int {
        if (key.isBlank()) return -1
        return source.indexOfFirst { it.stableKey() == key }
    }

    // Shared by drag cancel and by finishDrag. Because the preview falls back to sortList, a
    // cancelled drag leaves the committed order as it was.
    fun resetDragState() {
        draggedItemKey = ""
        dragStartIndex = -1
        dragTargetIndex = -1
        dragOffsetY = 0f
        moved = false
        dragPointerYInWindow = 0f
        previewSortList = sortList
    }

    // Each preview is built from the committed list, not the previous preview, so each call is a
    // single move from the start index. For example, with A,B,C,D, start 0 and target 2 the
    // preview is B,C,A,D.
    fun updatePreviewOrder(targetIndex: Int) {
        if (dragStartIndex !in sortList.indices || targetIndex !in sortList.indices) return
        previewSortList = resetIndexes(
            moved(
                source = sortList,
                fromIndex = dragStartIndex,
                toIndex = targetIndex
            )
        )
        dragTargetIndex = targetIndex
        moved = targetIndex != dragStartIndex
    }

    // The target index is the start index plus the offset in whole rows, rounded and clamped.
    // Example: row 156px, start 1, offset -200 gives -1.28, which rounds to -1, so the target is
    // index 0.
    fun syncPreviewByOffset(rowPx: Float) {
        if (draggedItemKey.isBlank()) return
        if (dragStartIndex !in sortList.indices) return
        if (rowPx <= 0f) return

        val nextIndex = (dragStartIndex + (dragOffsetY / rowPx).roundToInt())
            .coerceIn(0, sortList.lastIndex)
        // Rebuilds only when the target changes, or when the dragged key is missing from the
        // preview.
        if (nextIndex != dragTargetIndex || findIndexByKey(draggedItemKey, previewSortList) < 0) {
            updatePreviewOrder(nextIndex)
        }
    }

    // The clamp stops the dragged row above the first slot or below the last. With 5 items, start
    // 1 and 156px rows, the offset stays within -156 to 468.
    fun applyDragDelta(rowPx: Float, deltaY: Float) {
        if (draggedItemKey.isBlank()) return
        if (dragStartIndex !in sortList.indices) return
        if (rowPx <= 0f) return

        val minOffset = -dragStartIndex * rowPx
        val maxOffset = (sortList.lastIndex - dragStartIndex) * rowPx
        dragOffsetY = (dragOffsetY + deltaY).coerceIn(minOffset, maxOffset)
        syncPreviewByOffset(rowPx)
    }

    // Finger movement shifts both the window pointer Y and the offset. Auto-scroll calls
    // applyDragDelta directly, because scrolling moves content but not the finger on screen.
    fun dragBy(rowPx: Float, deltaY: Float) {
        dragPointerYInWindow += deltaY
        applyDragDelta(rowPx, deltaY)
    }

    // The drag starts from the item's position in the committed list. An item that is not found,
    // or has a blank key, starts no drag.
    fun startDrag(item: CommonSortItem, pointerYInWindow: Float) {
        val key = item.stableKey()
        val index = findIndexByKey(key)
        if (key.isBlank() || index !in sortList.indices) return

        previewSortList = sortList
        draggedItemKey = key
        dragStartIndex = index
        dragTargetIndex = index
        dragOffsetY = 0f
        moved = false
        dragPointerYInWindow = pointerYInWindow
    }

    // Renumbers the list, finds where the dragged item ended up (falling back to the target index,
    // then the start index, then the last index) and fires the event. The body carries the full
    // list, the moved item's data and, when an item precedes it, that item as frontData.
    fun emitCurrentOrder(
        source: List<CommonSortItem>,
        key: String,
        startIndex: Int,
        targetIndex: Int
    ) {
        val nextList = buildEmitList(source)
        // An empty list emits nothing. This also guarantees the clamped resolvedIndex is a valid
        // index.
        if (nextList.isEmpty()) return

        val currentIndex = findIndexByKey(key, nextList)
        val resolvedIndex = when {
            currentIndex >= 0 -> currentIndex
            targetIndex >= 0 -> targetIndex
            else -> startIndex
        }.let { if (it !in nextList.indices) nextList.lastIndex else it }

        val body = mutableMapOf<String, Any?>(
            "list" to nextList.map { it.toRouteMap() },
            "data" to nextList[resolvedIndex].toEmitData()
        )
        // When the moved item lands first, the body has no frontData key at all.
        if (resolvedIndex > 0) {
            body["frontData"] = nextList[resolvedIndex - 1].toEmitData()
        }

        // retainEvent takes precedence when both flags are set; otherwise stickyEvent chooses
        // between a sticky and a plain fire.
        if (retainEvent) {
            EventUtil.fireStickyRetained(event, body)
        } else if (stickyEvent) {
            EventUtil.fireSticky(event, body)
        } else {
            EventUtil.fire(event, body)
        }
    }

    // Commits and emits only when a drag actually changed position, so a drop back on the start
    // slot emits nothing. The drag state is cleared in every case.
    fun finishDrag() {
        if (draggedItemKey.isNotBlank() && moved) {
            sortList = resetIndexes(previewSortList)
            emitCurrentOrder(sortList, draggedItemKey, dragStartIndex, dragTargetIndex)
        }
        resetDragState()
    }

    // Commits a pending move before leaving, so a drag interrupted by the back button still takes
    // effect.
    fun backWithPendingSort() {
        finishDrag()
        latestOnBack.value()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(cardBg)
    ) {
        NavBar(
            title = title,
            onBackClick = ::backWithPendingSort
        )
        // Records the list viewport's window bounds, which the auto-scroll loop uses as its edge
        // reference.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(pageBg)
                .onGloballyPositioned { coordinates ->
                    val bounds = coordinates.boundsInWindow()
                    listTopInWindow = bounds.top
                    listBottomInWindow = bounds.bottom
                }
        ) {
            // Extra space below the rows; for example, a 600dp viewport gets 120dp.
            val bottomSpacing = maxHeight * SORT_BOTTOM_SPACING_RATIO

            // Auto-scrolls the list while a dragged row is held near its top or bottom edge.
            LaunchedEffect(draggedItemKey) {
                // Keyed on draggedItemKey, so the loop starts with a drag and is cancelled when
                // the key returns to blank. It also does nothing until the list bounds have been
                // measured.
                if (draggedItemKey.isBlank()) return@LaunchedEffect
                if (listBottomInWindow <= listTopInWindow) return@LaunchedEffect

                while (true) {
                    // Suspends until the next frame, so there is at most one scroll step per frame
                    // and the loop yields between steps.
                    withFrameNanos { }
                    val pointerYInList = dragPointerYInWindow - listTopInWindow
                    val listHeight = (listBottomInWindow - listTopInWindow).coerceAtLeast(1f)
                    // Example at density 3 (band 216px, max step 54px): a pointer 54px below the
                    // top gives topRatio (216-54)/216 = 0.75 and a step of -40.5px. A pointer
                    // above the list clamps the ratio to 1.
                    val topZone = pointerYInList.coerceAtMost(edgeScrollDistancePx)
                    val bottomZone = (listHeight - pointerYInList).coerceAtLeast(0f).coerceAtMost(edgeScrollDistancePx)
                    val topRatio = if (pointerYInList <= edgeScrollDistancePx) {
                        ((edgeScrollDistancePx - topZone) / edgeScrollDistancePx).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    val bottomRatio = if ((listHeight - pointerYInList) <= edgeScrollDistancePx) {
                        ((edgeScrollDistancePx - bottomZone) / edgeScrollDistancePx).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    // The top band wins when a short list puts the pointer in both bands. A step
                    // is taken only if there is room to scroll in that direction.
                    val scrollStep = when {
                        topRatio > 0f && scrollState.value > 0 -> -(topRatio * edgeScrollMaxStepPx)
                        bottomRatio > 0f && scrollState.value < scrollState.maxValue -> bottomRatio * edgeScrollMaxStepPx
                        else -> 0f
                    }

                    if (scrollStep == 0f) continue

                    // dispatchRawDelta can consume less than asked near the scroll limits. Only
                    // the consumed amount is added to the drag offset, which keeps the dragged row
                    // under the finger while the content moves.
                    val consumed = scrollState.dispatchRawDelta(scrollStep)
                    if (consumed == 0f) continue

                    applyDragDelta(rowHeightPx, consumed)
                }
            }

            // During a drag the rows are laid out in preview order; otherwise in committed order.
            val displayList = if (draggedItemKey.isNotBlank()) previewSortList else sortList

            // User scrolling is disabled during a drag so the finger's movement does not also
            // scroll the content; only the edge loop scrolls then.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState, enabled = draggedItemKey.isBlank())
                    .background(pageBg)
            ) {
                // The rows are placed by offset, not by flow, so the content height must be set
                // explicitly. For example, 10 rows give 520dp plus bottomSpacing.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((displayList.size * SORT_ROW_HEIGHT_DP).dp + bottomSpacing)
                ) {
                    displayList.forEachIndexed { index, item ->
                        key(item.stableKey()) {
                            val itemKey = item.stableKey()
                            val isDragging = itemKey == draggedItemKey
                            // The dragged row sits at its start slot plus the offset; every other
                            // row targets the slot of its index in the displayed list.
                            val animatedTargetY = if (isDragging && dragStartIndex >= 0) {
                                dragStartIndex * rowHeightPx + dragOffsetY
                            } else {
                                index * rowHeightPx
                            }
                            val animatedRowOffsetY by animateFloatAsState(
                                targetValue = animatedTargetY,
                                animationSpec = tween(
                                    durationMillis = if (isDragging) 0 else 180
                                ),
                                label = "CommonSortRowOffset"
                            )
                            val rowOffsetY = if (isDragging) animatedTargetY else animatedRowOffsetY

                            CommonSortRow(
                                item = item,
                                isDragging = isDragging,
                                rowOffsetY = rowOffsetY,
                                cardBg = cardBg,
                                lineColor = lineColor,
                                titleColor = titleColor,
                                iconColor = iconColor,
                                onDragStart = { pointerYInWindow ->
                                    startDrag(item, pointerYInWindow)
                                },
                                onDrag = { deltaY ->
                                    dragBy(rowHeightPx, deltaY)
                                },
                                onDragEnd = ::finishDrag,
                                onDragCancel = ::resetDragState
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one fixed-height row translated by rowOffsetY. Only the trailing handle accepts the
 * long-press drag, and the dragged row is lifted with zIndex and a shadow.
 */
@Composable
private fun CommonSortRow(
    item: CommonSortItem,
    isDragging: Boolean,
    rowOffsetY: Float,
    cardBg: Color,
    lineColor: Color,
    titleColor: Color,
    iconColor: Color,
    onDragStart: (Float) -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit
) {
    // The pointerInput block restarts only when itemKey changes, so it reads the callbacks through
    // these states to always call the latest lambdas.
    val currentOnDragStart = rememberUpdatedState(onDragStart)
    val currentOnDrag = rememberUpdatedState(onDrag)
    val currentOnDragEnd = rememberUpdatedState(onDragEnd)
    val currentOnDragCancel = rememberUpdatedState(onDragCancel)
    // The handle's drag-start offset is local to the handle, which sits in the row. Adding
    // offset.y to the row's window top approximates the pointer's window Y, which the page's
    // auto-scroll uses.
    var rowTopInWindow by remember { mutableFloatStateOf(0f) }
    val itemKey = item.stableKey()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(SORT_ROW_HEIGHT_DP.dp)
            .zIndex(if (isDragging) 1f else 0f)
            .offset { IntOffset(0, rowOffsetY.roundToInt()) }
            .then(if (isDragging) Modifier.shadow(8.dp) else Modifier)
            .background(cardBg)
            .onGloballyPositioned { coordinates ->
                rowTopInWindow = coordinates.boundsInWindow().top
            }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon appears only when iconPath is non-blank; the name takes the remaining
                // width and is cut to one line.
                if (item.iconPath.isNotBlank()) {
                    AsyncImage(
                        model = item.iconPath,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 7.5.dp)
                            .size(20.dp)
                    )
                }
                Text(
                    text = item.itemName,
                    modifier = Modifier.weight(1f),
                    color = titleColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
            Box(
                modifier = Modifier
                    .width(24.dp)
                    .height(SORT_ROW_HEIGHT_DP.dp)
                    .pointerInput(itemKey) {
                        // The drag begins only after a long press, so taps and ordinary scrolling
                        // on the handle pass through. Consuming each change keeps ancestors from
                        // also handling the movement, and only the vertical component is
                        // forwarded.
                        detectDragGesturesAfterLongPress(
                            onDragStart = { offset ->
                                currentOnDragStart.value(rowTopInWindow + offset.y)
                            },
                            onDragEnd = { currentOnDragEnd.value() },
                            onDragCancel = { currentOnDragCancel.value() },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                currentOnDrag.value(dragAmount.y)
                            }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.drag),
                    contentDescription = null,
                    modifier = Modifier.size(width = 20.dp, height = 25.dp),
                    colorFilter = ColorFilter.tint(iconColor)
                )
            }
        }
        DividerLine(lineColor)
    }
}

/**
 * Draws a 0.5dp line across the bottom of each row.
 */
@Composable
private fun DividerLine(color: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(color)
    )
}

/**
 * Passes each item's current position to withIndex, keeping the stored index equal to the list
 * position after loads and moves.
 */
private fun resetIndexes(source: List<CommonSortItem>): List<CommonSortItem> {
    return source.mapIndexed { index, item ->
        item.withIndex(index)
    }
}

/**
 * Applies the same position-to-withIndex mapping to the list that is emitted.
 */
private fun buildEmitList(source: List<CommonSortItem>): List<CommonSortItem> {
    return source.mapIndexed { index, item ->
        item.withIndex(index)
    }
}

/**
 * Removes the item, then inserts it into the shortened list, so it ends up exactly at toIndex. For
 * example, A,B,C,D moved from 3 to 1 gives A,D,B,C. When there is nothing to move, or an index is
 * out of range, the input list is returned as is.
 */
private fun moved(source: List<CommonSortItem>, fromIndex: Int, toIndex: Int): List<CommonSortItem> {
    if (fromIndex == toIndex) return source
    if (fromIndex !in source.indices || toIndex !in source.indices) return source
    return source.toMutableList().apply {
        add(toIndex, removeAt(fromIndex))
    }
}

/**
 * Title and event are trimmed, and a blank value falls back to the default. For each flag the
 * newer key is checked first and the short key is used only when that one is absent or
 * unparseable; for example, {"sticky":"yes"} sets stickyEvent.
 */
private fun toCommonSortInitialState(params: Map<String, Any?>): CommonSortInitialState {
    val data = unwrapRouteParams(params)
    return CommonSortInitialState(
        title = asString(data["title"], "排序").trim().ifBlank { "排序" },
        event = asString(data["event"], "sort-item").trim().ifBlank { "sort-item" },
        stickyEvent = asBoolean(data["stickyEvent"], asBoolean(data["sticky"], false)),
        retainEvent = asBoolean(data["retainEvent"], asBoolean(data["retain"], false)),
        items = extractCommonSortItems(data)
    )
}

/**
 * The first non-empty list among list, items and sortList wins, so an empty list key followed by a
 * filled items key uses items.
 */
private fun extractCommonSortItems(data: Map<String, Any?>): List<CommonSortItem> {
    listOf("list", "items", "sortList").forEach { key ->
        val items = data[key].asRecordList().mapIndexed { index, item ->
            item.toCommonSortItem(index)
        }
        if (items.isNotEmpty()) return items
    }
    return emptyList()
}

/**
 * The id comes from id, else itemId; the name from itemName, else name, else label. A positive id
 * gives the uid "id:<id>"; otherwise it is built from position, name and sort, e.g.
 * {"name":"A","sort":3} at position 2 gives "row:2:A:3". A negative index falls back to the
 * position.
 */
private fun Map<String, Any?>.toCommonSortItem(index: Int): CommonSortItem {
    val itemId = asLong(this["id"], asLong(this["itemId"]))
    val itemName = asString(this["itemName"], asString(this["name"], asString(this["label"])))
    val itemIndex = asInt(this["index"], index)
    val sort = asInt(this["sort"])
    return CommonSortItem(
        uid = if (itemId > 0L) "id:$itemId" else "row:$index:$itemName:$sort",
        id = itemId,
        itemName = itemName,
        sort = sort,
        remarks = asString(this["remarks"]),
        index = if (itemIndex >= 0) itemIndex else index,
        iconPath = asString(this["iconPath"])
    )
}

/**
 * Checks the top level, then param, then data, and takes the first map holding any recognized key.
 * When none has one, the top level is returned as is.
 */
private fun unwrapRouteParams(params: Map<String, Any?>): Map<String, Any?> {
    val nestedParam = params["param"].asMap()
    val dataParam = params["data"].asMap()
    if (hasCommonSortRouteKeys(params)) return params
    if (nestedParam != null && hasCommonSortRouteKeys(nestedParam)) return nestedParam
    if (dataParam != null && hasCommonSortRouteKeys(dataParam)) return dataParam
    return params
}

/**
 * A key counts as present even when its value is null.
 */
private fun hasCommonSortRouteKeys(data: Map<String, Any?>): Boolean {
    return data.containsKey("list") ||
        data.containsKey("items") ||
        data.containsKey("sortList") ||
        data.containsKey("event") ||
        data.containsKey("title")
}

/**
 * Map keys are converted to strings. A String is parsed as a JSON object, and a parse failure
 * gives null, as do JSON null and other types.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> buildMap {
            this@asMap.forEach { (key, value) ->
                put("$key", value)
            }
        }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Values are read with opt, so nested objects and arrays stay as JSONObject and JSONArray for
 * asMap and asRecordList to convert later.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { key ->
        opt(key)
    }
}

/**
 * Entries that cannot become maps are dropped. A Map is searched recursively through the list
 * keys. A String is tried as a JSON array, then as a JSON object; for example,
 * '{"items":[{"id":1}]}' yields one record.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        null, JSONObject.NULL -> emptyList()
        is List<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is Map<*, *> -> {
            val data = asMap() ?: emptyMap()
            listOf("list", "items", "sortList").firstNotNullOfOrNull { key ->
                data[key].asRecordList().takeIf { it.isNotEmpty() }
            } ?: emptyList()
        }
        is String -> {
            val text = trim()
            if (text.isBlank()) emptyList() else runCatching {
                JSONArray(text).toListValue().mapNotNull { it.asMap() }
            }.getOrElse { asMap().asRecordList() }
        }
        else -> emptyList()
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index -> opt(index) }
}

/**
 * Numbers and booleans become their text form; maps, lists and other types give the default.
 */
private fun asString(value: Any?, default: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> default
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> default
    }
}

/**
 * Number.toInt truncates, and the string "3.7" falls back to double parsing, giving 3. Booleans
 * map to 1 and 0; unparseable text gives the default.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        null, JSONObject.NULL -> default
        is Number -> value.toInt()
        is String -> value.trim().let { text ->
            text.toIntOrNull()
                ?: text.toDoubleOrNull()?.toInt()
                ?: default
        }
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}

/**
 * Numbers are truncated before the non-zero test, so 0.5 gives false. Strings are matched
 * case-insensitively after trimming; anything unrecognized gives the default.
 */
private fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        null, JSONObject.NULL -> default
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "y", "yes" -> true
            "0", "false", "n", "no" -> false
            else -> default
        }
        else -> default
    }
}

/**
 * Same coercion rules as asInt, widened to Long.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> default
        is Number -> value.toLong()
        is String -> value.trim().let { text ->
            text.toLongOrNull()
                ?: text.toDoubleOrNull()?.toLong()
                ?: default
        }
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}
