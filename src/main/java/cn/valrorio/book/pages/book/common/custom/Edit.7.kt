package cn.valrorio.book.pages.book.common.custom

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun onSortClick(
  items: MutableState<List<CustomEditItem>>,
  type: MutableState<String>,
  title: MutableState<String>,
  book: MutableState<CustomEditBook>,
  parent: MutableState<String>,
  sendRoute: State<(String, Map<String, Any?>) -> Unit>
) {
  // An empty list shows a toast and never opens the sort page, so the sort page always receives at
  // least one item.
  if (itemList(items).isEmpty()) {
    Uni.showToast(getNoItemText(typeText(type), titleText(title)))
    return
  }
  // The key combines book id, type, title and parent, so each list gets its own sort event and
  // results from other lists are not picked up.
  val sortEvent = customEditSortEventKey(
    bookId = bookInfo(book).bookId,
    type = typeText(type),
    title = titleText(title),
    parent = parentText(parent)
  )
  // Drop any stale sort result before opening the sort page
  EventUtil.consumeSticky(sortEvent)
  // The same key is used as both event and callback id, so the result comes back on the channel
  // that was just cleared.
  routeSender(sendRoute)(
    "pages/book/common/custom/sort",
    mapOf(
      "event" to sortEvent,
      "callbackId" to sortEvent,
      "stickyEvent" to true,
      "retainEvent" to true,
      "list" to itemList(items).map { item -> item.toRouteMap() }
    )
  )
}

/**
 * Before initialization the effect only returns an empty dispose, so no "custom.initItems"
 * listener exists until then.
 */
private fun DisposableEffectScope.initItemsEffect(
  isInitialized: MutableState<Boolean>,
  title: MutableState<String>,
  type: MutableState<String>,
  items: MutableState<List<CustomEditItem>>,
  editItems: MutableState<List<CustomEditItem>>
) = if (!isInitialized(isInitialized)) {
  onDispose {}
} else {
  val channel = EventUtil.on("custom.initItems") { data ->
    initItems(title, type, items, editItems, data)
  }
  onDispose {
    // Unsubscribing on dispose stops a listener from writing into state that is no longer shown.
    EventUtil.off(channel)
  }
}

private fun DisposableEffectScope.lifecycleObserverEffect(
  lifecycleOwner: LifecycleOwner,
  scope: CoroutineScope,
  isInitialized: MutableState<Boolean>,
  log: Logger,
  title: MutableState<String>,
  type: MutableState<String>,
  parent: MutableState<String>,
  book: MutableState<CustomEditBook>,
  items: MutableState<List<CustomEditItem>>,
  editItems: MutableState<List<CustomEditItem>>
) = run {
  // Reload the items whenever the page comes back to the foreground
  val observer = LifecycleEventObserver { _, event ->
    if (event == Lifecycle.Event.ON_RESUME && isInitialized(isInitialized)) {
      scope.launch {
        resumeRefresh(log, isInitialized, title, type, items, editItems, parent, book)
      }
    }
  }
  // If the lifecycle is already resumed, adding the observer delivers ON_RESUME at once, so a
  // refresh may run right away.
  lifecycleOwner.lifecycle.addObserver(observer)
  onDispose {
    // Removing the observer keeps the lifecycle from holding this scope and its state after
    // disposal.
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}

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
  val bottomBar = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
  // Fall back to a fixed inset when there is no navigation bar
  val bottomPadding = if (bottomBar > 0.dp) bottomBar else 20.dp
  val action = getBtnName(typeText(type), titleText(title))
  // The footer height is 54dp plus the inset; a 24dp navigation bar gives 78dp.
  val buttonHeight = 54.dp + bottomPadding
  // Cards get 20% of the available height; an 800dp box gives 160dp.
  val listHeight = maxHeight * 0.2f
  Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
    NavBar(title = titleText(title), onBack = backAction(routeBackAction), actions = {
      val openSort = remember(sendRoute) {
        { onSortClick(items,type,title,book,parent,sendRoute) }
      }
      CustomEditNavAction("排序", openSort)
    })
    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
      LazyColumn(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
        content = {
        item(key = "custom-edit-header") {
          // All cards sit in one lazy item, so they are composed together rather than one by one.
          Column(modifier = Modifier.fillMaxWidth()) {
            itemList(editItems).forEach { item ->
              EditCustomCard(
                item = item,
                moveMode = typeText(type) == "move",
                listHeight = listHeight,
                onItemInfo = { index, direction ->
                  itemList(editItems).let { list ->
                    if (index == 0 && direction == 1) {
                      Uni.showToast("${getNoItemText(typeText(type), titleText(title))}了")
                      return@let
                    }
                    if (index == list.lastIndex && direction == -1) {
                      Uni.showToast("${getNoItemText(typeText(type), titleText(title))}了")
                      return@let
                    }
                    // removeAt runs before add; in [a, b, c], index 2 with direction -1 gives
                    // target 1 and [a, c, b].
                    val targetIndex = (index + direction).coerceIn(0, list.lastIndex)
                    val mutableList = list.toMutableList().apply {
                      add(targetIndex, removeAt(index))
                    }
                    // A new list is assigned so the state sees a different value.
                    editItems.value = mutableList
                  }
                },
                onDeleteEvent = { index ->
                  itemList(editItems).let { list ->
                    val target = list.firstOrNull { item -> index == item.sort }
                    if (target != null) {
                      selectedItem.value = target
                      deleteVisible.value = true
                    }
                  }
                },
                onMoveEvent = { index ->
                  itemList(editItems).let { list ->
                    val index2 = list.indexOfFirst { item -> item.is_move }
                    val text = typeText(type)
                    val _index = list.indexOfFirst { item -> item.sort == index }
                    // With no item marked, the first tap marks the tapped item, and a second tap
                    // on it clears the mark.
                    if (index2 == -1) {
                      itemList(editItems).let { cloneItems ->
                        cloneItems[_index].is_move = true
                        editItems.value = cloneItems
                      }
                    } else {
                      itemList(editItems).let { cloneItems ->
                        if (index2 == _index){
                          cloneItems[_index].is_move = false
                          editItems.value = cloneItems
                        }else{
                          cloneItems[index2].is_move = false
                          // The marked item's position becomes the tapped item's sort value and
                          // the reverse; marked at position 1 and tapped sort 3 gives sorts 3 and
                          // 1.
                          cloneItems[index2].sort = index
                          cloneItems[_index].sort = index2
                          callEvent(scope,log,isInitialized,sendRoute,"sort",book,text,cloneItems[_index],itemList(items))
                          callEvent(scope,log,isInitialized,sendRoute,"sort",book,text,cloneItems[index2],itemList(items))
                          cloneItems.let { sortItems ->
                            editItems.value  = emptyList()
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
                    callEvent(scope,log,isInitialized,sendRoute,"disable",book,typeText(type),item,itemList(items))
                  } else {
                    callEvent(scope,log,isInitialized,sendRoute,"enable",book,typeText(type),item,itemList(items))
                  }
                  item.disable = !enable

                },
                onEditEvent = { editItem ->
                  openEditItem(
                    sendRoute = sendRoute,
                    routePath = "pages/book/common/custom/editItem",
                    item = editItem,
                    book = book,
                    typeValue = typeText(type),
                    title = titleText(title),
                    parent = parentText(parent),
                    shopDisable = item.is_system && !item.sell_shop_id.isNullOrBlank()
                  )
                },
                addAttr = {
                  openEditAttr(sendRoute = sendRoute,type = typeText(type) , item = item)
                }
              )
            }
            // This spacer matches the footer height, so the last card can scroll clear of the
            // footer drawn over the list.
            Box(modifier = Modifier.fillMaxWidth().height(buttonHeight))
          }
        }
      })
    }
  }
  // The footer uses a smaller 10dp fallback than the 20dp used for its height.
  val bottomSize = if (bottomBar > 0.dp) bottomBar else 10.dp
  // The footer is drawn after the column and aligned to the bottom, so it overlays the list.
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
