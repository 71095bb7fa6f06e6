/*
 * Builds the lists of a custom edit screen, sharing all state through MutableState parameters, so
 * writes to those states recompose the rows. editBoxContent lays out a nav bar, a scrolling column
 * of EditCustomCard rows built from editItems, and a footer drawn over the bottom of the box; the
 * card callbacks reorder editItems, pick an item for deletion, run a two-tap swap of sort values,
 * toggle enabling and open edit routes, with sort and enable changes passed to callEvent.
 * itemsListContent adds to a LazyListScope either an empty-state text or rows that reorder
 * itemsState during a long-press drag, renumber sort when the drag ends and pass the list to
 * saveCustomSort, always followed by a bottom spacer.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.components.NavBar
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.valrorio.common.services.getDisplayService
import dev.chrisbanes.haze.HazeState
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.services.displayService
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

// Pieces of another version of the custom edit page (cards with move/enable actions, haze rows)
// that nothing calls: they use CustomEditItem fields and components no file holds.

@Composable
private fun BoxWithConstraintsScope.editBoxContent(
  sendRoute: State<(String, Map<String, Any?>) -> Unit>,
  scope: CoroutineScope,
  log: Logger,
  title: MutableState<String>,
  routeBackAction: State<() -> Unit>,
  book: MutableState<CustomEditBook>,
  type: MutableState<String>,
  parent: MutableState<String>,
  items: MutableState<List<CustomEditItem>>,
  editItems: MutableState<List<CustomEditItem>>,
  isInitialized: MutableState<Boolean>,
  selectedItem: MutableState<CustomEditItem?>,
  deleteVisible: MutableState<Boolean>,
  moveVisible: MutableState<Boolean>
) {
  // Bottom inset of the navigation bars; zero when none is reported, which selects the fallbacks
  // below.
  val bottomBar = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
  // Fall back to a fixed inset when there is no navigation bar
  val bottomPadding = if (bottomBar > 0.dp) bottomBar else 20.dp
  // Footer label from getBtnName, chosen by the edit type and the page title.
  val action = getBtnName(type.value, title.value)
  // Height of the blank box after the last card, so the last card can scroll clear of the footer
  // that overlays the bottom of this box; e.g. a 24.dp bar gives 78.dp, and no bar gives 54 + 20 =
  // 74.dp.
  val buttonHeight = 54.dp + bottomPadding
  // A fifth of the height measured by BoxWithConstraints, e.g. 160.dp in an 800.dp box; each card
  // gets it as listHeight.
  val listHeight = maxHeight * 0.2f
  Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
    // The sort action is remembered with sendRoute as its key, so the same lambda is reused across
    // recompositions and is rebuilt only if that State object changes.
    NavBar(title = title.value, onBackClick = backAction(routeBackAction), actions = {
      val openSort = remember(sendRoute) {
        { onSortClick(items,type,title,book,parent,sendRoute) }
      }
      CustomEditNavAction("排序", openSort)
    })
    // weight(1f) gives the list all the height the nav bar leaves in the Column.
    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
      LazyColumn(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
        content = {
        item(key = "custom-edit-header") {
          // All cards sit in one lazy item keyed "custom-edit-header", so the LazyColumn composes
          // them together as one block instead of one item per card.
          Column(modifier = Modifier.fillMaxWidth()) {
            itemList(editItems).forEach { item ->
              EditCustomCard(
                item = item,
                moveMode = type.value == "move",
                listHeight = listHeight,
                onItemInfo = { index, direction ->
                  itemList(editItems).let { list ->
                    if (index == 0 && direction == -1) {
                      // The first card cannot move up: a toast built from getNoItemText is shown
                      // and the list is left unchanged.
                      Uni.showToast("${getNoItemText(type.value, title.value)}了")
                      return@let
                    }
                    // Same guard for the last card moving down.
                    if (index == list.lastIndex && direction == 1) {
                      Uni.showToast("${getNoItemText(type.value, title.value)}了")
                      return@let
                    }
                    // coerceIn keeps the target in range; after the two guards it is always the
                    // neighbour, e.g. index 2 with direction 1 gives 3.
                    val targetIndex = (index + direction).coerceIn(0, list.lastIndex)
                    // removeAt then add swaps the card with its neighbour, e.g. [A, B, C] with
                    // index 1 and direction -1 becomes [A, C] and then [B, A, C].
                    val mutableList = list.toMutableList().apply {
                      add(targetIndex, removeAt(index))
                    }
                    // A new list in a different order is not equal to the old one, so the state
                    // change recomposes the cards.
                    editItems.value = mutableList
                  }
                },
                onDeleteEvent = { index ->
                  itemList(editItems).let { list ->
                    val target = list.firstOrNull { item -> index == item.sort }
                    // The delete callback passes a sort value, not a position; when no item has
                    // that sort nothing happens, otherwise the item is stored and the delete
                    // dialog flag is set.
                    if (target != null) {
                      selectedItem.value = target
                      deleteVisible.value = true
                    }
                  }
                },
                onMoveEvent = { index ->
                  itemList(editItems).let { list ->
                    val index2 = list.indexOfFirst { item -> item.is_move }
                    val text = type.value
                    // Position of the tapped card, found by its sort value; -1 when no item
                    // matches.
                    val _index = list.indexOfFirst { item -> item.sort == index }
                    // Two-tap move: while no card is marked is_move, this tap marks the tapped
                    // card.
                    if (index2 == -1) {
                      itemList(editItems).let { cloneItems ->
                        cloneItems[_index].is_move = true
                        editItems.value = cloneItems
                      }
                    } else {
                      itemList(editItems).let { cloneItems ->
                        if (index2 == _index){
                          // Tapping the marked card again clears the mark without moving anything.
                          cloneItems[_index].is_move = false
                          editItems.value = cloneItems
                        }else{
                          // A different card was tapped: the marked card takes the tapped card's
                          // sort, and the tapped card takes the marked card's position as its
                          // sort; e.g. a card marked at position 1 and a tapped card with sort 3
                          // end with sorts 3 and 1.
                          cloneItems[index2].is_move = false
                          cloneItems[index2].sort = index
                          cloneItems[_index].sort = index2
                          // Both changed items are sent as "sort" events through callEvent, each
                          // with the full items list.
                          callEvent(scope,log,isInitialized,sendRoute,"sort",book,text,cloneItems[_index],items.value)
                          callEvent(scope,log,isInitialized,sendRoute,"sort",book,text,cloneItems[index2],items.value)
                          cloneItems.let { sortItems ->
                            editItems.value  = emptyList()
                            // The list is emptied and then set to the copy sorted by the new sort
                            // values, so the two cards appear in swapped places.
                            editItems.value =  sortItems.sortedBy { sort -> sort.sort }
                          }
                        }
                      }
                    }
                  }
                },
                moreEnable = !(item.is_system && !item.sell_shop_id.isNullOrBlank()),
                onEnableEvent = { enable ->
                  if (enable) {
                    // The toggle sends an "enable" or "disable" event for this card, and the
                    // card's disable flag is then flipped in place on the item object.
                    callEvent(scope,log,isInitialized,sendRoute,"enable",book,type.value,item,items.value)
                  } else {
                    callEvent(scope,log,isInitialized,sendRoute,"disable",book,type.value,item,items.value)
                  }
                  item.disable = !enable

                },
                onEditEvent = { editItem ->
                  openEditItem(
                    sendRoute = sendRoute,
                    routePath = "pages/book/common/custom/editItem",
                    item = editItem,
                    book = book,
                    typeValue = type.value,
                    title = title.value,
                    parent = parent.value,
                    shopDisable = item.is_system && !item.sell_shop_id.isNullOrBlank()
                  )
                },
                addAttr = {
                  openEditAttr(sendRoute = sendRoute,type = type.value , item = item)
                }
              )
            }
            Box(modifier = Modifier.fillMaxWidth().height(buttonHeight))
          }
        }
      })
    }
  }
  // The footer's bottom size uses a smaller 10.dp fallback, while bottomPadding keeps 20.dp.
  val bottomSize = if (bottomBar > 0.dp) bottomBar else 10.dp
  // Placed after the Column in the BoxWithConstraints and aligned to its bottom, the footer draws
  // over the list; its click hands every page state to footerClick.
  CustomEditFooter(
    action = action,
    bottomBar = bottomPadding,
    bottomSize = bottomSize,
    onFooterClick = {
      footerClick(type, title, editItems, scope, log, parent, book, items,isInitialized,sendRoute,selectedItem,deleteVisible,moveVisible)
    },
    modifier = Modifier.align(Alignment.BottomCenter)
  )
}

/**
 * An empty list yields a single "empty" item with a centred message; otherwise there is one
 * draggable row per item keyed by id, and a "bottom-space" spacer follows in both cases. The order
 * in itemsState changes live during a drag, but sort values are renumbered 0 to n-1 and saved only
 * when the drag ends; a cancelled drag keeps the order reached so far without renumbering or
 * saving.
 */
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
    if (itemsState.value.isEmpty()) {
        item(key = "empty") {
            // The message sits 150.dp below the top, centred horizontally.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 150.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val text = getNoItemText(typeState.value, titleState.value)
                // Font size comes from the display service, given 15 as its base.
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
            // The key is the item id so a row keeps its state while it is reordered.
            key = { _, item -> "${item.id}" }
        ) { index, item ->
            var dragging by remember { mutableStateOf(false) }
            // Vertical distance in pixels that the row has moved since the drag started or since
            // the last swap.
            var dragOffsetY by remember { mutableFloatStateOf(0F) }
            // pointerInput is keyed only on itemsState, so the gesture block is not restarted when
            // the row's index changes; rememberUpdatedState lets it read the current index after
            // each swap.
            val currentIndex by rememberUpdatedState(index)
            // animateItemPlacement animates the neighbours into place on each swap, offset moves
            // the row with the finger, and zIndex keeps the dragged row drawn above the others.
            Box(
                modifier = Modifier
                    .animateItemPlacement()
                    .offset { IntOffset(0, dragOffsetY.roundToInt()) }
                    .zIndex(if (dragging) 1F else 0F)
                    .then(
                        if (dragging) {
                            // While dragged, the row is scaled up slightly and raised with
                            // translationZ so it casts a shadow.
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
                    modifier = Modifier.pointerInput(itemsState) {
                        // A drag starts only after a long press, so short taps still reach
                        // onClick.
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
                                    // swap with. An offset within half a row of zero causes no move.
                                    dragOffsetY > 132F / 2 -> 1
                                    // The threshold is half of a 132-pixel row, 66 px: an offset
                                    // of 70 moves down, -70 moves up, 40 stays.
                                    dragOffsetY < -132F / 2 -> -1
                                    else -> 0
                                }
                                if (direction != 0) {
                                    // Clamping to the list bounds means the first row dragged up
                                    // or the last row dragged down gets a targetIndex equal to
                                    // currentIndex.
                                    val targetIndex = (currentIndex + direction)
                                        .coerceAtLeast(0)
                                        .coerceAtMost(itemsState.value.lastIndex)
                                    // No swap happens at the ends of the list, and the offset
                                    // keeps growing there.
                                    if (targetIndex != currentIndex) {
                                        itemsState.value = itemsState.value
                                            .toMutableList()
                                            .apply {
                                                // Swaps with the neighbour by removing the dragged
                                                // item and reinserting it at the target.
                                                val moved = removeAt(currentIndex)
                                                add(targetIndex, moved)
                                            }
                                        // One row height is taken off the offset so the row stays
                                        // under the finger in its new slot, e.g. 70 becomes -62
                                        // after a move down.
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
                                    // itemsState.value is read inside the coroutine, after the
                                    // renumbering above, so the saved list carries sort values 0,
                                    // 1, 2 and so on in display order.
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
                    // The more button stores this row's item and opens the menu.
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
                            // A row whose bookItem id contains "vip" never opens the editor;
                            // unless its type is "local", it opens the create dialog with the
                            // local book set title instead.
                            if (!item.bookItem.type.equals("local")) {
                                activityTitleState.value = R.string.dialog_local_book_set_title
                                showCreateState.value = true
                            }
                            // Returns from the onClick lambda only, skipping the edit fields
                            // below.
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
    // Always added, after either the empty message or the rows.
    item(key = "bottom-space") {
        // The two raw floats are added and wrapped directly as Dp, e.g. 24 and 20 give a 44.dp
        // spacer.
        Spacer(Modifier.height(Dp(bottomInsetDp + fallbackBottomPadding)))
    }
}

