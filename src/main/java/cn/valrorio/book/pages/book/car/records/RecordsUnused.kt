/*
 * Restarts a record load: unless the loading text already holds the loading message, it sets that
 * message, clears the records and passes all the states to loadBillRecord.
 */
package cn.valrorio.book.pages.book.car.records

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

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
        loadingText.value = "\u6b63\u5728\u52a0\u8f7d\u5386\u53f2\u5b58\u6839..."
        // Clearing first leaves the list empty while the new load runs.
        records.value = emptyList()
        loadBillRecord(routeState, scope, loadingText, countState, filterState, records)
    }
}
