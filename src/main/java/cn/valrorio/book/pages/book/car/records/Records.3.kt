package cn.valrorio.book.pages.book.car.records

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = Logger("BookCarRecords")
fun getIntStateValue(state: MutableIntState): Int = state.intValue
private fun getBillData(state: MutableState<Map<String, Any?>>): Map<String, Any?> = state.value
private fun getBillLoadedId(state: MutableState<Long>): Long = state.value
private fun setBillLoadedId(state: MutableState<Long>, value: Long) {
    state.value = value
}
private fun getRecordList(state: MutableState<List<List<BillRecordItem>>>): List<List<BillRecordItem>> = state.value
private fun getRecordTip(state: MutableState<String>): String = state.value
// Prefers the id from the loaded bill, then the last loaded id, then the route's id.
private fun currentBillId(
    state: RecordsRouteState,
    billDataState: MutableState<Map<String, Any?>>,
    billLoadedIdState: MutableState<Long>,
): Long {
    // Ids of zero or below count as absent at each step; the route's id is returned as it is, so
    // the result can still be zero or below.
    return getBillData(billDataState)["billId"].asRecordLong().takeIf { it > 0L } ?: getBillLoadedId(billLoadedIdState).takeIf { it > 0L } ?: state.billId
}
fun openPreview(state: State<(String, Map<String, Any?>) -> Unit>, currentIndex: Int, urls: List<String>) {
    // An empty list or an index outside it opens nothing, so the preview never gets an index it
    // cannot show.
    if (currentIndex < 0 || currentIndex >= urls.size) return
    openPageAction(state)(
        "pages/common/image_preview/image_preview",
        mapOf(
            "data" to mapOf(
                "urls" to urls,
                "index" to currentIndex,
                "callbackId" to "",
                "delAuth" to false,
                "showDelete" to false,
                "mode" to "full",
            ),
        ),
    )
}
private fun openModifyPage(
    state: RecordsRouteState,
    billDataState: MutableState<Map<String, Any?>>,
    billLoadedIdState: MutableState<Long>,
    openState: State<(String, Map<String, Any?>) -> Unit>,
) {
    // The modify page is reachable only when the route type matches this exact string; any other
    // type makes the button do nothing.
    if (state.type != "修改") return
    val currentBillId = currentBillId(state, billDataState, billLoadedIdState)
    // No positive id from any source means the bill is not loaded yet, so a toast is shown instead
    // of opening the page.
    if (currentBillId <= 0L) {
        Uni.showToast("正在加载账单")
        return
    }
    openPageAction(openState)(
        "pages/book/car/create/create",
        mapOf(
            "title" to "修改车辆",
            "bill" to getBillData(billDataState),
            "billId" to currentBillId,
        ),
    )
}
private fun loadItems(
    state: RecordsRouteState,
    scope: CoroutineScope,
    recordListState: MutableState<List<List<BillRecordItem>>>,
) {
    val userId = getUserService().runtimeUserId
    // Returns without setting a tip, unlike loadBillRecord; the list is left as it is.
    if (userId <= 0L || state.billId <= 0L) return
    scope.launch {
        runCatching {
            val response = getHttpManager().post(
                url = "bill/get/items/record/v2",
                data = mapOf(
                    "userId" to userId,
                    "billId" to state.billId,
                ),
            ) as Map<String, Any?>
            if (response.responseCode(200) == 200) {
                val data = response["data"].asRecordMap().orEmpty()
                val groups = mutableListOf<List<BillRecordItem>>()
                appendCostSaleGroups(groups, data)
                // Only non-empty results are written back, so an empty reply does not trigger a
                // state update.
                if (groups.isNotEmpty()) {
                    // Groups are appended to the current list, so each call adds them again; it
                    // must run after the list is rebuilt from the bill.
                    setRecordList(recordListState, getRecordList(recordListState) + groups)
                }
            }
        }.onFailure {
            logger.error("[BookCarRecords] getItems failed", it.message.orEmpty())
        }
    }
}
private fun loadBillRecord(
    state: RecordsRouteState,
    scope: CoroutineScope,
    recordTipState: MutableState<String>,
    billDataState: MutableState<Map<String, Any?>>,
    billLoadedIdState: MutableState<Long>,
    recordListState: MutableState<List<List<BillRecordItem>>>,
) {
    val userId = getUserService().runtimeUserId
    // A missing user or bill id shows the failure tip at once and sends no request.
    if (userId <= 0L || state.billId <= 0L) {
        setRecordTip(recordTipState, "加载历史存根失败，请重试！")
        return
    }
    setRecordTip(recordTipState, "正在加载历史存根...")
    Uni.showLoading("加载中...")
    scope.launch {
        // Started in the same scope so it can be cancelled once the request ends, whatever the
        // outcome.
        val loadingJob = launch {
            hideLoadingJob()
        }
        runCatching {
            val response = getHttpManager().post(
                url = "bill/get/record",
                data = mapOf(
                    "userId" to userId,
                    "billId" to state.billId,
                    "notall" to true,
                ),
            ) as Map<String, Any?>
            if (response.responseCode() == 200) {
                val bill = response["data"].asRecordMap().orEmpty()
                setBillData(billDataState, bill)
                // Keeps the loaded id separately so currentBillId still finds a positive id if the
                // bill map lacks one later.
                setBillLoadedId(billLoadedIdState, bill["billId"].asRecordLong())
                setRecordList(recordListState, buildRecordListFromBill(bill))
                // Called only after the bill list is set, so the appended item groups are not
                // overwritten by setRecordList.
                loadItems(state, scope, recordListState)
            } else {
                setRecordTip(recordTipState, "加载历史存根失败，请重试！")
            }
        }.onFailure {
            logger.error("[BookCarRecords] getBillRecord failed", it.message.orEmpty())
            setRecordTip(recordTipState, "加载历史存根失败，请重试！")
        }
        // Reached after success and failure alike, because runCatching keeps exceptions from
        // leaving the coroutine; the loading dialog is always hidden here.
        loadingJob.cancel()
        Uni.hideLoading()
    }
}
@Composable
fun recordViewButton(
    state: RecordsRouteState,
    billDataState: MutableState<Map<String, Any?>>,
    billLoadedIdState: MutableState<Long>,
    openState: State<(String, Map<String, Any?>) -> Unit>,
) {
    Text(
        text = "查看车辆",
        modifier = Modifier
            .width(66.dp)
            .padding(end = 10.dp)
            .clickable { openModifyOnClick(state, billDataState, billLoadedIdState, openState) },
        color = colorResource(R.color.color_333333),
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
fun openModifyOnClick(
    state: RecordsRouteState,
    billDataState: MutableState<Map<String, Any?>>,
    billLoadedIdState: MutableState<Long>,
    openState: State<(String, Map<String, Any?>) -> Unit>,
) {
    openModifyPage(state, billDataState, billLoadedIdState, openState)
}
fun emptyRecordsAction() = Unit
fun ignoreRecordsEvent(type: String, payload: Map<String, Any?>) = Unit
