package cn.valrorio.discover.pages.discover.report_records.components.maintain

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

@Composable
private fun BoxScope.MaintainRefresherContent(
    paddingBottom: Dp,
    listState: LazyListState,
    selected: MutableState<List<MaintainRecordItem>>,
    bookId: Long,
    onItemClick: (MaintainRecordItem, Int) -> Unit,
    showFooter: MutableState<Boolean>,
    detailShow: MutableState<Boolean>,
    pageId: MutableLongState,
) {
    // Bottom padding lets the last row and the footer scroll clear of anything overlaying the
    // list's bottom edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = paddingBottom),
    ) {
        MaintainLazyListContent(
            selected = selected,
            bookId = bookId,
            onItemClick = onItemClick,
            detailShow = detailShow,
            pageId = pageId,
            showFooter = showFooter,
            scope = this,
        )
    }
}

private fun MaintainLazyListContent(
    selected: MutableState<List<MaintainRecordItem>>,
    bookId: Long,
    onItemClick: (MaintainRecordItem, Int) -> Unit,
    detailShow: MutableState<Boolean>,
    pageId: MutableLongState,
    showFooter: MutableState<Boolean>,
    scope: LazyListScope,
) {
    // Both the key lambda and the item content index this one snapshot, so a key and its content
    // always come from the same list.
    val items = selected.value
    scope.items(
        count = items.size,
        key = { index -> MaintainItemKey(items[index]) },
    ) { index ->
        MaintainItemContent(
            item = items[index],
            bookId = bookId,
            onItemClick = onItemClick,
            detailShow = detailShow,
            pageId = pageId,
        )
    }
    // The footer is only appended once the list has records
    if (selected.value.isNotEmpty()) {
        // A fixed key keeps the footer's identity stable while records above it are added or
        // removed.
        scope.item(key = "maintain_footer") {
            // showFooter is read inside the item, so a change to it recomposes only the footer.
            MaintainFooterItem(showFooter.value)
        }
    }
}

private fun MaintainItemKey(item: MaintainRecordItem): Any {
    return item.stableKey
}

@Composable
private fun LazyItemScope.MaintainFooterItem(showFooter: Boolean) {
    MaintainFooter(showFooter)
}

private fun launchMaintainReload(
    scope: CoroutineScope,
    listState: LazyListState,
) {
    // animateScrollToItem suspends, so it needs a coroutine. It is cancelled with the caller's
    // scope. This only scrolls to the top and loads nothing.
    scope.launch {
        listState.animateScrollToItem(0)
    }
}

@Composable
private fun MaintainFilterBar(
    bookId: Long,
    search: String,
    onPersonClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A bookId of 0 hides the first selector entirely, so the filter button becomes the first
        // item in the row.
        if (bookId != 0L) {
            MaintainSelectorButton(
                text = "\u67e5\u8be2\u4eba",
                modifier = Modifier
                    .padding(start = 15.dp)
                    .height(40.dp)
                    .clickable { onPersonClick() },
            )
        }
        MaintainSelectorButton(
            text = "\u51fa\u9669\u8bb0\u5f55",
            modifier = Modifier
                .padding(start = 15.dp, end = 15.dp)
                .width(85.dp)
                .height(40.dp)
                .clickable { onFilterClick() },
        )
        // weight(1f) gives the search bar whatever width the fixed-size buttons leave. Its end
        // padding comes out of that share.
        SearchInputBar(
            modifier = Modifier
                .weight(1f)
                .padding(end = 15.dp),
            hint = "\u6a21\u7cca\u641c\u7d22",
            text = search,
            onValueChange = onSearchChange,
            onSubmit = onSearchSubmit,
        )
    }
}

@Composable
private fun MaintainSelectorButton(text: String, modifier: Modifier = Modifier) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = modifier) {
        // The 14 is a base size scaled by the display service before it becomes sp.
        Text(text, color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(14f).sp)
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier.padding(start = 3.dp).size(10.dp),
        )
    }
}
