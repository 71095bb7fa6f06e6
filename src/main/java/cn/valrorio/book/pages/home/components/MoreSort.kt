/*
 * Shows a page where the user reorders the current book's menus by long-pressing a row and
 * dragging it, then saves the new order. The menus are loaded once on the IO dispatcher. All rows
 * sit in one fixed-height box, and each row is placed by a pixel offset worked out from its index.
 * The drag state (key, start index, target index, pixel offset) and the committed and preview
 * lists are `MutableState` objects. `MoreSortPage` owns them and passes them to the top-level
 * helpers. The helpers must run in the order `startDrag`, then `onDrag` any number of times, then
 * `finishDrag` or `cancelDrag`; until `startDrag` sets a key, `onDrag` does nothing. A finished
 * drag that changes the order replaces the committed list and saves it, and the back button saves
 * once more before leaving.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.valrorio.book.R
import cn.valrorio.book.services.BookMenuItemData
import cn.valrorio.book.services.menusService
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Row height in dp. It sets each row's layout height and, once converted to pixels, the drag and
 * offset maths, so both stay in step when it changes.
 */
private const val MORE_SORT_ROW_HEIGHT_DP = 52f

/**
 * 菜单排序页面：长按并拖动条目，调整菜单（见[BookMenuItemData]）的显示顺序。
 */
@Composable
fun CashbookHomeMoreSortPageBuilder(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    MoreSortPage(onBack)
}

/**
 * 菜单排序页面：长按并拖动条目，调整菜单（见[BookMenuItemData]）的显示顺序。
 */
@Composable
fun BookHomeComponentsMoreSortPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    MoreSortPage(onBack)
}

/**
 * Owns all sorting state and wires each row's gesture callbacks to the top-level drag helpers, so
 * rows never hold drag state themselves.
 */
@Composable
private fun MoreSortPage(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Committed order: what was loaded or last finished, and what gets saved.
    val sortList = remember { mutableStateOf<List<BookMenuItemData>>(emptyList()) }
    // Order shown while a drag is active. It equals `sortList` whenever no drag is in progress.
    val previewSortList = remember { mutableStateOf<List<BookMenuItemData>>(emptyList()) }
    // Book id captured at load time, so saves target the book whose menus were loaded even if the
    // current book changes later.
    val sortScopeBookId = remember { mutableStateOf(0L) }
    var loading by remember { mutableStateOf(true) }
    // An empty string means no drag is active; every helper checks this first.
    val dragKey = remember { mutableStateOf("") }
    // Index of the dragged item in `sortList` when the drag started. It stays fixed for the whole
    // drag.
    val dragIndex = remember { mutableStateOf(-1) }
    // Last target index used to build the preview, so the preview is rebuilt only when the target
    // changes.
    val overIndex = remember { mutableStateOf(-1) }
    // Pixel distance the dragged row has moved from its starting slot, clamped to the list bounds.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // The back coroutine reads this state so it calls the newest `onBack` even if the caller
    // passes a new lambda after the click.
    val latestOnBack = rememberUpdatedState(onBack)
    val density = LocalDensity.current
    // Gesture deltas arrive in pixels, so the row height is converted once here for all offset and
    // target maths.
    val rowHeightPx = with(density) { MORE_SORT_ROW_HEIGHT_DP.dp.toPx() }

    val pageBg = colorResource(R.color.color_F0F0F0)
    val rowBg = colorResource(R.color.color_FFFFFF)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val textColor = colorResource(R.color.color_333333)
    val hintColor = colorResource(R.color.color_8B8B8B)
    // Only used to pick each row's dark or light icon.
    val isDark = displayService.isDarkMode().collectAsState()

    // Keyed on `Unit`, so the load runs once while this page stays in composition. Both lists
    // start as the same loaded instance.
    LaunchedEffect(Unit) {
        loading = true
        val currentBookId = bookManagerService.currentBookId
        sortScopeBookId.value = currentBookId
        val menus = withContext(Dispatchers.IO) {
            menusService.getSortableVisibleMenus(currentBookId)
        }
        sortList.value = menus
        previewSortList.value = menus
        loading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
    ) {
        // Saves the committed order, then navigates back. `runCatching` keeps a failed save from
        // stopping the navigation, and the save runs even when nothing changed.
        NavBar(
            title = "页面排序",
            onBackClick = {
                scope.launch {
                    runCatching { persistSortOrder(sortScopeBookId, sortList.value) }
                    latestOnBack.value()
                }
            }
        )

        Text(
            text = "拖拽调整页面顺序，前 4 个会显示在账本首页顶部。",
            modifier = Modifier
                .fillMaxWidth()
                .background(pageBg)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            color = hintColor,
            fontSize = displayService.getFontSize(12f).sp
        )

        // Three exclusive states: loading, no sortable menus, or the draggable list.
        if (loading) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "加载中...",
                    color = hintColor,
                    fontSize = displayService.getFontSize(14f).sp
                )
            }
        } else if (sortList.value.isEmpty()) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "暂无可排序页面",
                    color = hintColor,
                    fontSize = displayService.getFontSize(14f).sp
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(pageBg)
                    .navigationBarsPadding()
            ) {
                // All rows live in this single lazy item and are placed by hand with offsets
                // instead of by `LazyColumn`, so rows can overlap and slide while one is dragged.
                item(key = "more_sort_rows") {
                    // A non-blank drag key means a drag is in progress, so the preview order is
                    // drawn.
                    val rows = if (dragKey.value.isNotBlank()) previewSortList.value else sortList.value
                    // The box height covers every row. For example, 6 rows give 6 × 52 = 312dp.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height((MORE_SORT_ROW_HEIGHT_DP * max(rows.size, 0)).dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        rows.forEachIndexed { index, item ->
                            key(item.key) {
                                MoreSortRow(
                                    data = item,
                                    isDarkMode = isDark.value,
                                    isDragging = dragKey.value == item.key,
                                    rowOffsetY = rowOffsetPx(
                                        rowHeightPx = rowHeightPx,
                                        dragKey = dragKey,
                                        dragIndex = dragIndex,
                                        dragOffset = dragOffset,
                                        item = item,
                                        index = index
                                    ),
                                    rowBg = rowBg,
                                    dividerColor = dividerColor,
                                    textColor = textColor,
                                    dragColor = hintColor,
                                    onDragStart = {
                                        startDrag(
                                            sortList = sortList,
                                            previewSortList = previewSortList,
                                            dragKey = dragKey,
                                            dragIndex = dragIndex,
                                            overIndex = overIndex,
                                            dragOffset = dragOffset,
                                            key = item.key
                                        )
                                    },
                                    onDrag = { deltaY ->
                                        onDrag(
                                            rowHeightPx = rowHeightPx,
                                            dragKey = dragKey,
                                            sortList = sortList,
                                            dragIndex = dragIndex,
                                            dragOffset = dragOffset,
                                            overIndex = overIndex,
                                            previewSortList = previewSortList,
                                            deltaY = deltaY
                                        )
                                    },
                                    onDragEnd = {
                                        finishDrag(
                                            scope = scope,
                                            dragKey = dragKey,
                                            dragIndex = dragIndex,
                                            overIndex = overIndex,
                                            dragOffset = dragOffset,
                                            previewSortList = previewSortList,
                                            sortList = sortList,
                                            sortScopeBookId = sortScopeBookId
                                        )
                                    },
                                    onDragCancel = {
                                        cancelDrag(
                                            sortList = sortList,
                                            previewSortList = previewSortList,
                                            dragKey = dragKey,
                                            dragIndex = dragIndex,
                                            overIndex = overIndex,
                                            dragOffset = dragOffset
                                        )
                                    }
                                )
                            }
                        }
                    }
                }
                // Extra empty space below the rows.
                item(key = "bottom-space") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(100.dp)
                            .background(pageBg)
                    )
                }
            }
        }
    }
}

/**
 * Writes the list's keys, in order, as the menu order for the captured book on the IO dispatcher.
 * An empty list writes nothing.
 */
private suspend fun persistSortOrder(
    sortScopeBookId: MutableState<Long>,
    list: List<BookMenuItemData>
) {
    if (list.isEmpty()) {
        return
    }
    // 未记录账本时回退到当前账本
    val targetBookId = if (sortScopeBookId.value > 0L) {
        sortScopeBookId.value
    } else {
        bookManagerService.currentBookId
    }
    withContext(Dispatchers.IO) {
        menusService.saveMenuOrder(list.map { it.key }, targetBookId)
    }
}

/**
 * Compares position by position on keys only. Lists of different sizes never match.
 */
private fun hasSameOrder(first: List<BookMenuItemData>, second: List<BookMenuItemData>): Boolean {
    return first.size == second.size && first.indices.all { first[it].key == second[it].key }
}

/**
 * Returns a copy with the item at `from` moved to `to`; for example [A,B,C,D] with from 0 and to 2
 * gives [B,C,D] and then [B,C,A,D]. Out-of-range indices or equal indices return the same list
 * instance unchanged.
 */
private fun moved(list: List<BookMenuItemData>, from: Int, to: Int): List<BookMenuItemData> {
    if (from !in list.indices || to !in list.indices || from == to) {
        return list
    }
    val result = list.toMutableList()
    val removed = result.removeAt(from)
    result.add(to, removed)
    return result
}

/**
 * A blank key returns -1 without searching. An unknown key also gives -1 through `indexOfFirst`.
 */
private fun findIndexByKey(sortList: MutableState<List<BookMenuItemData>>, key: String): Int {
    if (key.isBlank()) {
        return -1
    }
    return sortList.value.indexOfFirst { it.key == key }
}

/**
 * Resets every drag field to its idle value, so `dragKey` blank and the indices at -1 again mean
 * no drag.
 */
private fun clearDragState(
    dragKey: MutableState<String>,
    dragIndex: MutableState<Int>,
    overIndex: MutableState<Int>,
    dragOffset: MutableFloatState
) {
    dragKey.value = ""
    dragIndex.value = -1
    overIndex.value = -1
    dragOffset.floatValue = 0f
}

/**
 * Starts a drag from the committed order. If the key is not found, nothing is set, so later
 * `onDrag` calls return at their blank-key check.
 */
private fun startDrag(
    sortList: MutableState<List<BookMenuItemData>>,
    previewSortList: MutableState<List<BookMenuItemData>>,
    dragKey: MutableState<String>,
    dragIndex: MutableState<Int>,
    overIndex: MutableState<Int>,
    dragOffset: MutableFloatState,
    key: String
) {
    val index = findIndexByKey(sortList, key)
    if (index in sortList.value.indices) {
        previewSortList.value = sortList.value
        dragKey.value = key
        dragIndex.value = index
        overIndex.value = index
        dragOffset.floatValue = 0f
    }
}

/**
 * Moves the dragged row by `deltaY` and recomputes the preview. The target is always computed
 * against the committed list and the start index, not the previous preview, so moves never pile
 * up.
 */
internal fun onDrag(
    rowHeightPx: Float,
    dragKey: MutableState<String>,
    sortList: MutableState<List<BookMenuItemData>>,
    dragIndex: MutableState<Int>,
    dragOffset: MutableFloatState,
    overIndex: MutableState<Int>,
    previewSortList: MutableState<List<BookMenuItemData>>,
    deltaY: Float
) {
    // Does nothing without an active drag, with a start index no longer valid for the list, or
    // with a zero row height that would divide by zero below.
    if (dragKey.value.isBlank() || dragIndex.value !in sortList.value.indices || rowHeightPx <= 0f) {
        return
    }
    // The limits keep the row between the first and last slots. For example, with a 130px row,
    // start index 1 and 5 items, the offset stays within -130 to 390.
    val topLimit = -dragIndex.value * rowHeightPx
    val bottomLimit = (sortList.value.lastIndex - dragIndex.value) * rowHeightPx
    dragOffset.floatValue = (dragOffset.floatValue + deltaY).coerceIn(topLimit, bottomLimit)
    // 按偏移的行数换算目标位置，目标未变且预览中仍有拖动项时不重建预览列表
    val target = (dragIndex.value + (dragOffset.floatValue / rowHeightPx).roundToInt())
        .coerceIn(0, sortList.value.lastIndex)
    if (target != overIndex.value || previewSortList.value.indexOfFirst { it.key == dragKey.value } < 0) {
        previewSortList.value = moved(sortList.value, dragIndex.value, target)
        overIndex.value = target
    }
}

/**
 * Ends a drag by committing the preview if its order differs from `sortList`, then clearing the
 * drag state. The save is launched in the page scope and not awaited; any failure is swallowed by
 * `runCatching`.
 */
internal fun finishDrag(
    scope: CoroutineScope,
    dragKey: MutableState<String>,
    dragIndex: MutableState<Int>,
    overIndex: MutableState<Int>,
    dragOffset: MutableFloatState,
    previewSortList: MutableState<List<BookMenuItemData>>,
    sortList: MutableState<List<BookMenuItemData>>,
    sortScopeBookId: MutableState<Long>
) {
    // A drag end with no active drag, such as after a `startDrag` that found no key, only resets
    // the state.
    if (dragKey.value.isBlank()) {
        clearDragState(dragKey, dragIndex, overIndex, dragOffset)
        return
    }
    // An empty preview falls back to the committed list, so an unchanged order is detected instead
    // of committing an empty list.
    val nextList = previewSortList.value.ifEmpty { sortList.value }
    if (!hasSameOrder(sortList.value, nextList)) {
        sortList.value = nextList
        previewSortList.value = nextList
        scope.launch {
            runCatching { persistSortOrder(sortScopeBookId, nextList) }
        }
    } else {
        // With no order change, the preview is realigned with the committed list so the non-drag
        // display stays consistent.
        previewSortList.value = sortList.value
    }
    clearDragState(dragKey, dragIndex, overIndex, dragOffset)
}

/**
 * Drops the preview and restores the committed order without saving anything.
 */
internal fun cancelDrag(
    sortList: MutableState<List<BookMenuItemData>>,
    previewSortList: MutableState<List<BookMenuItemData>>,
    dragKey: MutableState<String>,
    dragIndex: MutableState<Int>,
    overIndex: MutableState<Int>,
    dragOffset: MutableFloatState
) {
    previewSortList.value = sortList.value
    clearDragState(dragKey, dragIndex, overIndex, dragOffset)
}

/**
 * The dragged row follows the finger from its original slot, whatever its index in the preview.
 * Every other row sits at its index in the displayed list, so it slides into the gap the preview
 * opens.
 */
private fun rowOffsetPx(
    rowHeightPx: Float,
    dragKey: MutableState<String>,
    dragIndex: MutableState<Int>,
    dragOffset: MutableFloatState,
    item: BookMenuItemData,
    index: Int
): Float {
    return if (dragKey.value == item.key && dragIndex.value >= 0) {
        dragIndex.value * rowHeightPx + dragOffset.floatValue
    } else {
        index * rowHeightPx
    }
}

/**
 * One 52dp row: icon, label and drag handle, with a long-press drag gesture over the whole row.
 * Its vertical position comes entirely from `rowOffsetY`.
 */
@Composable
private fun MoreSortRow(
    data: BookMenuItemData,
    isDarkMode: Boolean,
    isDragging: Boolean,
    rowOffsetY: Float,
    rowBg: androidx.compose.ui.graphics.Color,
    dividerColor: androidx.compose.ui.graphics.Color,
    textColor: androidx.compose.ui.graphics.Color,
    dragColor: androidx.compose.ui.graphics.Color,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit,
) {
    // The gesture block is keyed only on the menu key, so these updated states let it call the
    // newest callbacks without restarting detection on each recomposition.
    val latestOnDragStart = rememberUpdatedState(onDragStart)
    val latestOnDrag = rememberUpdatedState(onDrag)
    val latestOnDragEnd = rememberUpdatedState(onDragEnd)
    val latestOnDragCancel = rememberUpdatedState(onDragCancel)
    val menuKey = data.key

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height((MORE_SORT_ROW_HEIGHT_DP).dp)
            .zIndex(if (isDragging) 1f else 0f)
            .offset { IntOffset(0, rowOffsetY.roundToInt()) }
            .then(
                if (isDragging) {
                    Modifier.shadow(8.dp)
                } else {
                    Modifier
                }
            )
            .background(rowBg)
            .pointerInput(menuKey) {
                // A drag begins only after a long press, and only the vertical part of each move
                // is passed on. Consuming the change marks it as handled for other pointer
                // handlers, such as the list's scroll.
                detectDragGesturesAfterLongPress(
                    onDragStart = {
                        latestOnDragStart.value.invoke()
                    },
                    onDrag = { change: PointerInputChange, dragAmount: Offset ->
                        change.consume()
                        latestOnDrag.value.invoke(dragAmount.y)
                    },
                    onDragEnd = {
                        latestOnDragEnd.value.invoke()
                    },
                    onDragCancel = {
                        latestOnDragCancel.value.invoke()
                    }
                )
            }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = if (isDarkMode) data.darkIcon else data.lightIcon),
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .padding(end = 0.dp),
                    contentScale = ContentScale.Fit
                )
                Text(
                    text = data.label,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .weight(1f),
                    color = textColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // The handle is only a visual hint. The gesture is attached to the whole row above,
            // not to this box.
            Box(
                modifier = Modifier
                    .width(24.dp)
                    .height(MORE_SORT_ROW_HEIGHT_DP.dp),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.drag),
                    contentDescription = null,
                    modifier = Modifier.size(width = 20.dp, height = 25.dp),
                    colorFilter = ColorFilter.tint(dragColor)
                )
            }
        }
        // The divider is drawn inside the row's fixed height, so it does not change the row
        // spacing used by the offset maths.
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}
