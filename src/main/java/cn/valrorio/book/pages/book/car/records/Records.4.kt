package cn.valrorio.book.pages.book.car.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope

/**
 * Hides the loading indicator before running the callback.
 */
internal fun onRecordsCacheDataDown(callbackState: State<() -> Unit>) {
    Uni.hideLoading()
    // The callback is read from the state when it runs, so the latest one passed in is used rather
    // than one captured earlier.
    callbackState.value.invoke()
}

/**
 * Does the same as onRecordsCacheDataDown.
 */
internal fun onRecordsRefreshData(callbackState: State<() -> Unit>) {
    Uni.hideLoading()
    callbackState.value.invoke()
}

internal fun reloadBillRecords(
    loadingText: MutableState<String>,
    records: MutableState<List<List<BillRecordItem>>>,
    routeState: RecordsRouteState,
    scope: CoroutineScope,
    countState: MutableState<String>,
    filterState: MutableState<String>
) {
    // Skip when a load is already in progress
    if (loadingText.value != "\u6b63\u5728\u52a0\u8f7d\u5386\u53f2\u5b58\u6839...") {
        // The loading text also serves as the in-progress flag, so it must be set before the load
        // starts. Otherwise a second call made meanwhile would start another load.
        loadingText.value = "\u6b63\u5728\u52a0\u8f7d\u5386\u53f2\u5b58\u6839..."
        // Clearing first keeps rows from the previous result off screen until the new load fills
        // the list.
        records.value = emptyList()
        loadBillRecord(routeState, scope, loadingText, countState, filterState, records)
    }
}

internal fun LazyListScope.billRecordItems(
    records: MutableState<List<List<BillRecordItem>>>,
    callbackState: State<() -> Unit>
) {
    // Every group is flattened into one run of items with no separator between groups.
    records.value.forEachIndexed { groupIndex, list ->
        itemsIndexed(
            list,
            key = { index, item -> billRecordItemKey(groupIndex, index, item) }
        ) { _, item ->
            RecordsBillRow(item, callbackState.value)
        }
    }
    // This trailing spacer is added even when there are no records.
    item {
        Spacer(modifier = Modifier.height(20.dp))
    }
}

// Key built from the group position, the row position and the item's content
internal fun billRecordItemKey(groupIndex: Int, index: Int, item: BillRecordItem): Any {
    // Row indexes restart in every group, so the group index keeps keys unique across the whole
    // list. Compose rejects duplicate keys. Adding the update time and content size gives a row a
    // new key when its data changes, so its old item state is not reused.
    return "$groupIndex-$index-${item.itemName}-${item.updateTime}-${item.content.size}"
}

@Composable
private fun RecordsTopHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .width(80.dp)
                .height(40.dp)
                .padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RecordsHeaderText("\u8bb0\u8d26\u9879\u76ee")
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .height(40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            RecordsHeaderText("\u8bb0\u8d26/\u4fee\u6539\u5185\u5bb9")
            RecordsHeaderText("(\u7ea2\u8272\u5b57\u4f53\u4e3a\u6700\u540e\u4e00\u6b21\u4fee\u6539\u5185\u5bb9)")
        }
        Column(
            modifier = Modifier
                .width(110.dp)
                .height(40.dp)
                .padding(end = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.End
        ) {
            RecordsHeaderText("\u8bb0\u8d26\u4eba/\u4fee\u6539\u4eba")
            RecordsHeaderText("\u8bb0\u8d26/\u4fee\u6539\u65f6\u95f4")
        }
    }
}
