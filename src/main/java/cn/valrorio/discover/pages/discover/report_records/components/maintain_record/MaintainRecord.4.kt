package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun reloadWithRefresh(
  pageIndex: MutableIntState,
  loading: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  scope: CoroutineScope,
  hasMore: MutableState<Boolean>,
  pageSize: MutableIntState,
  bookId: Long,
  empty: MutableState<Boolean>,
  error: MutableState<Boolean>,
  loaded: MutableState<Boolean>
) {
  // Forwards every argument unchanged, in order, with true as the trailing flag.
  reportRecordsReload(
    pageIndex,
    loading,
    refreshing,
    scope,
    hasMore,
    pageSize,
    bookId,
    empty,
    error,
    loaded,
    true
  )
}

@Composable
private fun BoxScope.MaintainRecordRefresher(
  bottomPadding: Dp,
  listState: LazyListState,
  itemsState: MutableState<List<MaintainRecordItem>>,
  bookId: Long,
  onItemClick: (MaintainRecordItem, Int) -> Unit,
  footerState: MutableState<Boolean>,
  offsetState: MutableState<Int>,
  idState: MutableLongState
) {
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    state = listState,
    contentPadding = PaddingValues(bottom = bottomPadding),
    content = {
      maintainRecordItems(itemsState, bookId, onItemClick, offsetState, idState)
      if (itemsState.value.isNotEmpty()) {
        // The footer's fixed key must never equal any item's stableKey. The footer is added only
        // when the list has items, so an empty list renders nothing.
        item(key = "maintain_record_footer") {
          MaintainRecordFooter(footerState.value)
        }
      }
    }
  )
}

private fun LazyListScope.maintainRecordItems(
  state: MutableState<List<MaintainRecordItem>>,
  bookId: Long,
  onItemClick: (MaintainRecordItem, Int) -> Unit,
  offsetState: MutableState<Int>,
  idState: MutableLongState
) {
  // The list is read once, so the key lambda and every row use the same snapshot. Keys come from
  // stableKey, and LazyColumn throws if two items share a key.
  val list = state.value
  items(
    count = list.size,
    key = { list[it].stableKey },
    itemContent = { index ->
      val item = list[index]
      MaintainRecordRow(
        item = item,
        bookId = bookId,
        onItemClick = onItemClick,
        offsetState = offsetState,
        idState = idState
      )
    }
  )
}

@Composable
private fun LazyItemScope.MaintainRecordRow(
  item: MaintainRecordItem,
  bookId: Long,
  onItemClick: (MaintainRecordItem, Int) -> Unit,
  offsetState: MutableState<Int>,
  idState: MutableLongState
) {
}

private fun scrollListToTop(scope: CoroutineScope, listState: LazyListState) {
  // scrollToItem is a suspend call, so it runs in the scope. This function returns before the
  // scroll happens.
  scope.launch {
    listState.scrollToItem(0)
  }
}

@Composable
private fun MaintainRecordFilterBar(
  bookId: Long,
  search: String,
  onPersonClick: () -> Unit,
  onFilterClick: () -> Unit,
  onSearchChange: (String) -> Unit,
  onSearchSubmit: (String) -> Unit
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(50.dp)
      .background(colorResource(R.color.color_FFFFFF)),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The person selector appears only for a non-zero bookId. With 0 the row starts with the
    // record filter.
    if (bookId != 0L) {
      MaintainRecordSelectorButton(
        text = "查询人",
        modifier = Modifier
          .padding(start = 15.dp)
          .height(40.dp)
          .clickable { onPersonClick() }
      )
    }
    MaintainRecordSelectorButton(
      text = "维保记录",
      modifier = Modifier
        .padding(start = 15.dp, end = 15.dp)
        .height(40.dp)
        .clickable { onFilterClick() }
    )
    // weight(1f) gives the search bar whatever width the buttons leave. onSearch and onSubmit both
    // call onSearchSubmit, so either action runs the same handler.
    SearchInputBar(
      modifier = Modifier
        .weight(1f)
        .padding(end = 15.dp),
      hint = "模糊搜索",
      value = search,
      onValueChange = onSearchChange,
      onSearch = onSearchSubmit,
      onSubmit = onSearchSubmit
    )
  }
}

@Composable
private fun MaintainRecordSelectorButton(
  text: String,
  modifier: Modifier = Modifier
) {
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      text = text,
      color = colorResource(R.color.color_000000),
      fontSize = getDisplayService().getFontSize(14f).sp
    )
    // The icon is decorative, so contentDescription is null and accessibility services skip it.
    Image(
      painter = painterResource(R.drawable.book_down),
      contentDescription = null,
      modifier = Modifier
        .padding(start = 3.dp)
        .size(10.dp)
    )
  }
}
