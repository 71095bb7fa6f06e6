/*
 * Shows one tab's invoice rows in a lazy list inside a pull-to-refresh, with a load-more footer at
 * the end. key(tab) gives each tab its own list state and selection set. The scroll position is
 * read from FapiaoListScrollCache on entry and written back on dispose, under a key made from the
 * tab number. While the tab is active, the index of the last visible row streams into
 * FapiaoListLoadMoreCollector, which is given the current data and paging flags. Selection lives
 * only in this composable and is keyed by rowKey.
 */
package cn.valrorio.payment.pages.payment.fapiao.fapiao.components.list

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.Refresher
import cn.valrorio.payment.models.FapiaoItem
import cn.valrorio.payment.pages.payment.fapiao.fapiao.components.item.FapiaoItem

/**
 * One tab of the invoice list: pull to refresh, more loaded near the end, and each tab keeping
 * its scroll position. Tapping a row toggles its check mark on tab 0, opens the order on tab 1
 * and the issued invoice on tab 2.
 */
@Composable
fun FapiaoList(
    tab: Int,
    isActive: Boolean,
    data: List<FapiaoItem>,
    isLoading: Boolean,
    isLastPage: Boolean,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) = key(tab) {
    val scrollStateKey = "payment.fapiao.list.$tab"
    val saved = remember { FapiaoListScrollCache.read(scrollStateKey) }
    val listState = rememberLazyListState(saved.index, saved.offset)
    val selectedKeys = remember { mutableStateOf(emptySet<String>()) }

    // A change in any key restarts the collection, so the collector always holds the current data
    // and flags. An inactive tab returns at once and collects nothing. An empty layout emits index
    // 0.
    LaunchedEffect(listState, data, isLoading, isLastPage, isActive) {
        if (!isActive) return@LaunchedEffect
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(FapiaoListLoadMoreCollector(data, isLoading, isLastPage, onLoadMore))
    }
    DisposableEffect(listState) {
        onDispose {
            FapiaoListScrollCache.update(scrollStateKey, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
        }
    }

    // The refresher spins only during a load with no rows. Once rows exist, the footer shows the
    // loading state instead. The no-more text appears only on the last page and only when there
    // are rows.
    Refresher(refreshing = isLoading && data.isEmpty(), onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            itemsIndexed(data, key = { index, item -> rowKey(item, index) }) { index, item ->
                val rowKey = rowKey(item, index)
                // The check mark shown comes from selectedKeys, which overrides whatever selected
                // value the item carries.
                val selected = rowKey in selectedKeys.value
                FapiaoItem(type = tab, item = item.copy(selected = selected)) {
                    when (tab) {
                        0 -> selectedKeys.value = if (selected) selectedKeys.value - rowKey else selectedKeys.value + rowKey
                        1 -> onNavigate("pages/payment/order/order", mapOf("order" to item.toRouteMap()))
                        2 -> onNavigate(
                            "pages/payment/fapiao/details/details",
                            mapOf("fapiao" to item.toRouteMap(), "returnIndex" to tab)
                        )
                    }
                }
            }
            item {
                LoadMore(loading = isLoading && data.isNotEmpty(), showNoMore = isLastPage && data.isNotEmpty())
            }
        }
    }
}

// Rows are told apart by id, else by order number, else by position.
private fun rowKey(item: FapiaoItem, index: Int): String = when {
    // LazyColumn needs every key to be distinct. Id 7 gives "id_7"; id 0 with order number "A1" at
    // index 3 gives "order_A1_3". The forms that include the index change when rows shift, so a
    // selection held under them follows the position rather than the invoice.
    item.id > 0 -> "id_${item.id}"
    item.orderNumber.isNotBlank() -> "order_${item.orderNumber}_$index"
    else -> "row_$index"
}
