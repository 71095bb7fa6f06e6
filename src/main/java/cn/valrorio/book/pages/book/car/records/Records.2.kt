package cn.valrorio.book.pages.book.car.records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

// Bill record history screen: keeps the route state and the loading values, starts the
// loading effect and the disposal hook, and lays out the navigation bar, the header and
// either the loading tip or the record list.
@Composable
fun BookCarRecordsRecordsPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // The callbacks are wrapped so effects and click handlers started earlier always call the
    // newest lambdas passed in.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val scope = rememberCoroutineScope()
    // Route state and the per-bill values are keyed on params, so new params reset the data, the
    // tip and the list to their initial values.
    val routeState = remember(params) { params.toRecordsRouteState() }
    val pageVisitId = remember { mutableIntStateOf(0) }
    val billData = remember(params) { mutableStateOf<Map<String, Any>>(emptyMap()) }
    val billLoadedId = remember(params) { mutableStateOf(0L) }
    val recordList = remember(params) { mutableStateOf<List<List<BillRecordItem>>>(emptyList()) }
    // The tip starts as the loading text and is the only content shown while the list is empty.
    val recordTip = remember(params) { mutableStateOf("正在加载历史存根...") }

    // Keyed on the bill id, so the visit report and the first load run again only when the route
    // gives a different bill.
    LaunchedEffect(routeState.billId) {
        // A bill id of zero or below means the route params were unusable; the page shows a toast
        // and goes back instead of loading.
        if (routeState.billId <= 0L) {
            Uni.showFailToast("页面参数错误")
            latestOnBack.value.invoke()
            return@LaunchedEffect
        }
        // Page visit id 14 is reported to the system service; falls back to 0 on failure.
        val visitId = runCatching {
            getSystemService().visitPage(14)
        }.getOrDefault(0)
        pageVisitId.intValue = visitId
        loadBillRecord(routeState, scope, recordTip, billData, billLoadedId, recordList)
    }

    // The visit id is read when the effect is disposed, not captured at setup, so a leave is
    // reported for the id that the loading effect set later; ids of 0 or below mean no visit was
    // recorded and nothing is sent.
    DisposableEffect(Unit) {
        onDispose {
            val visitId = pageVisitId.intValue
            if (visitId > 0) {
                // The leave call runs on the composition's coroutine scope and any failure is
                // swallowed, so leaving the page never throws from disposal.
                scope.launch {
                    runCatching { getSystemService().leavePage(visitId) }
                }
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the edit type gets the right-hand action that opens the basic info page for this
        // bill.
        if (routeState.type == "修改") {
            NavBar(
                title = "历史存根",
                onBack = { latestOnBack.value.invoke() },
                onRightText = {
                    val payload = billData.value
                    latestOnNavigate.value.invoke(
                        PageUrl.BILL_BASIC_INFO,
                        buildMap {
                            put("type", "修改")
                            put("billId", routeState.billId)
                            // Missing or unreadable fields in the loaded bill data fall back to 0
                            // or an empty model, so the action also works before loading finishes.
                            put("caseId", payload["caseId"]?.asCaseId() ?: 0L)
                            put(
                                "model",
                                ModelAllConfigInfo.fromMap(
                                    payload["modelInfo"]?.asStringKeyedMap() ?: emptyMap()
                                )
                            )
                            put("carType", payload["carType"]?.asInt() ?: 0)
                        }
                    )
                }
            )
        } else {
            NavBar(
                title = "历史存根",
                onBack = { latestOnBack.value.invoke() }
            )
        }
        RecordsTopHeader()
        // An empty list covers both still loading and a failed load; the retry runs the same load
        // as the first effect.
        if (recordList.value.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(id = R.color.color_F0F0F0)),
                contentAlignment = Alignment.TopCenter
            ) {
                RecordsLoadingTip(
                    text = recordTip.value,
                    onRetry = {
                        loadBillRecord(routeState, scope, recordTip, billData, billLoadedId, recordList)
                    }
                )
            }
            // Returning here skips the list so only the tip fills the remaining space.
            return@Column
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(id = R.color.color_F0F0F0))
        ) {
            // Each inner list is one group with a sticky header taken from its first item's date;
            // an empty group gets a blank header.
            recordList.value.forEach { month ->
                stickyHeader {
                    Text(
                        text = month.firstOrNull()?.date.orEmpty(),
                        fontSize = 13.sp,
                        color = Color(0xFF333333),
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colorResource(id = R.color.color_F0F0F0))
                            .padding(start = (12.5f).pt, top = (8.5f).pt, bottom = (8.5f).pt)
                    )
                }
                items(month) { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = (12.5f).pt, vertical = (10f).pt)
                            .clickable {
                                latestOnNavigate.value.invoke(
                                    PageUrl.RECORD_DETAIL,
                                    buildMap {
                                        put("recordId", item.recordId)
                                        put("carName", item.carName)
                                        put("car", item.car)
                                    }
                                )
                            }
                            .background(Color.White, RoundedCornerShape(10.pt))
                            .padding(horizontal = (10f).pt, vertical = (7.5f).pt),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(item.title, color = Color(0xFF151821), fontSize = 16.sp, modifier = Modifier.weight(1f))
                        Text(item.time, color = Color(0xFF999999), fontSize = 15.sp)
                    }
                }
            }
        }
    }
}
