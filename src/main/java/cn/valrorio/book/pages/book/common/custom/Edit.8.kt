package cn.valrorio.book.pages.book.common.custom

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.core.utils.Logger
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun CustomEditNavAction(text: String, onClick: () -> Unit) {
    val displayService = getDisplayService()
    Row(
        modifier = Modifier
            .height(44.dp)
            .padding(horizontal = 8.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16.0F).sp
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.itemsListContent(
    itemsState: MutableState<List<CustomEditItem>>,
    typeState: MutableState<String>,
    titleState: MutableState<String>,
    hazeState: State<HazeState?>,
    scope: CoroutineScope,
    log: Logger,
    itemState: MutableState<CustomEditItem?>,
    menuState: MutableState<Boolean>,
    activityTitleState: MutableState<Int?>,
    showCreateState: MutableState<Boolean>,
    showEditState: MutableState<Boolean>,
    editTitleState: MutableState<String>,
    editNameState: MutableState<String>,
    editSortState: MutableState<String>,
    bottomInsetDp: Float,
    fallbackBottomPadding: Float
) {
    // An empty list shows a single placeholder row in place of the items.
    if (itemsState.value.isEmpty()) {
        item(key = "empty") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 150.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val text = getNoItemText(typeState.value, titleState.value)
                Text(
                    text = text,
                    color = colorResource(R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(15.0F).sp
                )
            }
        }
    } else {
        val items = itemsState.value
        itemsIndexed(
            items = items,
            // The key includes name and sort so a row is recomposed after it is edited or reordered.
            key = { index, item -> "${item.id}-${item.itemName}-${item.sort}-$index" }
        ) { index, item ->
            var dragging by remember { mutableStateOf(false) }
            var dragOffsetY by remember { mutableFloatStateOf(0F) }
            // While dragging, zIndex 1 and the slight scale and elevation draw this row above its
            // neighbours.
            Box(
                modifier = Modifier
                    .animateItemPlacement()
                    .offset(y = Dp(dragOffsetY))
                    .zIndex(if (dragging) 1F else 0F)
                    .then(
                        if (dragging) {
                            Modifier.graphicsLayer(
                                scaleX = 1.016F,
                                scaleY = 1.016F,
                                translationZ = 12F
                            )
                        } else {
                            Modifier
                        }
                    )
            ) {
                CustomEditInfoItem(
                    bookItem = item.bookItem,
                    state = hazeState.value,
                    modifier = Modifier.pointerInput(items) {
                        detectDragGesturesAfterLongPress(
                            onDragStart = {
                                dragging = true
                                dragOffsetY = 0F
                            },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                dragOffsetY += dragAmount.y
                                val direction = when {
                                    // The sign of the accumulated offset picks the neighbour to
                                    // swap with. An offset of exactly zero causes no move.
                                    dragOffsetY > 0F -> 1
                                    dragOffsetY < 0F -> -1
                                    else -> 0
                                }
                                if (direction != 0) {
                                    // Direction is only ever ±1, so a row moves at most one slot
                                    // per drag event. Clamping to 0..lastIndex stops dragging past
                                    // the first or last row.
                                    val targetIndex = (index + direction)
                                        .coerceAtLeast(0)
                                        .coerceAtMost(itemsState.value.lastIndex)
                                    // At either end the clamped target equals the index. No move
                                    // happens then, and the offset keeps growing.
                                    if (targetIndex != index) {
                                        // A new list is assigned rather than mutating the old one,
                                        // so the MutableState registers the change and recomposes.
                                        itemsState.value = itemsState.value
                                            .toMutableList()
                                            .apply {
                                                // Because the target is a neighbour, removing and
                                                // re-inserting swaps the two rows. For example,
                                                // moving index 2 down in [A,B,C,D] gives [A,B,D,C].
                                                val moved = removeAt(index)
                                                add(targetIndex, moved)
                                            }
                                        // Pull the offset back by 132 for each step the row moves,
                                        // so it keeps drawing near the finger after its index
                                        // changes. For example, a downward offset of 140 becomes
                                        // 8.
                                        dragOffsetY -= direction.toFloat() * 132F
                                    }
                                }
                            },
                            onDragEnd = {
                                dragging = false
                                dragOffsetY = 0F
                                val next = itemsState.value
                                var sort = 0
                                itemsState.value = next.map { current ->
                                    current.copy(sort = sort++)
                                }
                                scope.launch {
                                    // Before this save, sort is renumbered from 0 in display order
                                    // (three rows get 0, 1, 2), so the stored order matches what
                                    // is shown.
                                    saveCustomSort(itemsState.value)
                                }
                            },
                            onDragCancel = {
                                dragging = false
                                dragOffsetY = 0F
                            }
                        )
                    },
                    action = {
                IconButton(
                    onClick = {
                        itemState.value = item
                        menuState.value = true
                    },
                    modifier = Modifier.size(30.dp)
                ) {
                    val icon = ImageVector.vectorResource(R.drawable.ic_more)
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = colorResource(R.color.color_666666)
                    )
                }
            },
                    onClick = {
                        if (item.bookItem.id.contains("vip")) {
                            // Rows whose id contains "vip" never open the edit dialog. Non-local
                            // ones open the create dialog instead, and local ones do nothing.
                            if (!item.bookItem.type.equals("local")) {
                                activityTitleState.value = R.string.dialog_local_book_set_title
                                showCreateState.value = true
                            }
                            // Returning here keeps the edit fields and edit dialog untouched for
                            // these rows.
                            return@CustomEditInfoItem
                        }
                        itemState.value = item
                        editTitleState.value = titleState.value
                        editNameState.value = item.bookItem.name
                        editSortState.value = item.sort.toString()
                        showEditState.value = true
                    }
                )
            }
        }
    }
    // The spacer is added in both branches. Its height is the inset plus the fallback, for example
    // 34 + 16 = 50 dp.
    item(key = "bottom-space") {
        Spacer(Modifier.height(Dp(bottomInsetDp + fallbackBottomPadding)))
    }
}
