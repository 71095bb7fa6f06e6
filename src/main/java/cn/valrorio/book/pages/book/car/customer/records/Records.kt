/*
 * Edits one follow record (contact type and text) for a bill or customer, can delete it, and
 * reports the outcome to the opener through EventUtil under the route's callbackId.
 * readRecordsRoute turns loose route params into a RecordsRouteState. The page seeds its follow
 * state from RecordsPageStateCache when that callbackId has an entry, and from the route
 * otherwise. Edits change only local state until save or delete runs, and both of those end
 * through leave, which marks the cache key before calling onBack.
 */
package cn.valrorio.book.pages.book.car.customer.records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.apiMessage
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Options of the action sheet, in the order its tapIndex refers to; a follow whose type is missing
 * or blank starts as the first one.
 */
private val followTypes = listOf("微信", "电话", "到店")

/**
 * 页面：客户往来（跟进）记录的新增、修改与删除
 *
 * 路由带入 billId / customerId / index / type（"新增" 或修改）/ book / target / closed / callbackId / follow；
 * 保存或删除后以 callbackId 回传 {index, follow} 或 {index, deleted}，再返回。
 */
@Composable
fun BookCarCustomerRecordsRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Re-parsed only when params changes; follow below is remembered without a key, so even then
    // it keeps its edits.
    val route = remember(params) { readRecordsRoute(params) }
    val cacheKey = route.callbackId
    val cached = remember(cacheKey) { RecordsPageStateCache.get(cacheKey) }
    // A cached follow for this callbackId wins over the one in the route; with no key, the state
    // lasts as long as the page stays composed.
    val follow = remember { mutableStateOf(cached?.follow ?: route.follow) }
    // Fallback chain: the cached value, then the route's Boolean, then true; a route value that is
    // not a Boolean counts as absent.
    val overviewBookAuth = remember { mutableStateOf(cached?.overviewBookAuth ?: (route.overviewBookAuth ?: true)) }
    // Rebuilt on every recomposition and held through rememberUpdatedState, so whatever reads it
    // when the effect is disposed gets the latest follow and flag, not those of the first
    // composition.
    val latestSnapshot = rememberUpdatedState(RecordsPageSnapshot(follow.value, overviewBookAuth.value))
    // Gates the save text, the type picker, the text field and the delete row alike.
    val canModify = route.canModifyInfo && !route.closed
    // Every exit goes through this (back arrow, successful save, successful delete), so the cache
    // key is always marked before onBack runs.
    val leave = { RecordsPageStateCache.markFinishing(cacheKey); onBack() }

    // Keyed on callbackId: a new key disposes the old effect and starts one for the new key.
    DisposableEffect(cacheKey) { RecordsCacheDisposer(cacheKey, latestSnapshot) }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5))) {
        NavBar(
            title = route.target?.name?.ifBlank { null } ?: "跟进记录",
            rightText = if (canModify) "保存" else "",
            onBackClick = leave,
            onRightClick = { scope.launch { saveFollow(route, follow.value, leave) } }
        )
        Row(
            modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF))
                .clickable(enabled = canModify) {
                    // An index outside the three options leaves the type unchanged.
                    Uni.showActionSheet(followTypes) { result ->
                        followTypes.getOrNull(result.tapIndex)?.let { follow.value = follow.value.copy(type = it) }
                    }
                }
                .padding(15.dp)
        ) {
            Text(text = "跟进方式", fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(text = follow.value.type, fontSize = 15.sp)
        }
        BasicTextField(
            value = follow.value.details,
            onValueChange = { follow.value = follow.value.copy(details = it) },
            enabled = canModify,
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).padding(top = 10.dp)
                .background(colorResource(id = R.color.color_FFFFFF)).padding(15.dp)
        )
        // Delete needs a record the server already has: not in add mode and with a positive id.
        if (canModify && route.type != "新增" && follow.value.id > 0) {
            Text(
                text = "删除",
                fontSize = 15.sp,
                color = colorResource(id = R.color.color_FF0000),
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp).background(colorResource(id = R.color.color_FFFFFF))
                    .clickable { scope.launch { deleteFollow(route, follow, leave) } }
                    .padding(15.dp)
            )
        }
    }
}

/**
 * Blank or whitespace-only details stop here with a toast and no request.
 */
private suspend fun saveFollow(route: RecordsRouteState, follow: RecordsFollowData, leave: () -> Unit) {
    if (follow.details.isBlank()) {
        Uni.showToast("请输入跟进内容")
        return
    }
    // With map +, the right-hand entry wins, so the route's bookId replaces any bookId the follow
    // map carries.
    val payload = follow.toRouteMap() + mapOf("bookId" to route.book.bookId)
    Uni.showLoading()
    // Both endpoints go to saveFollowResponse, each with its own payload: billId for the bill one,
    // customerId for the customer one. An exception becomes null and is handled like a failed
    // response.
    val response = runCatching {
        saveFollowResponse(
            route,
            "bill/save/followRecord", payload + mapOf("billId" to route.billId),
            "customer/save/followRecord", payload + mapOf("customerId" to route.customerId)
        )
    }.getOrNull()
    Uni.hideLoading()
    // A null response and any code other than 200 both land here; the loading indicator is already
    // hidden.
    if (response?.responseCode() != 200) {
        Uni.showFailToast(response?.apiMessage("保存失败") ?: "保存失败")
        return
    }
    // optLong falls back to the current id, so an edit keeps its id while a new record (id 0)
    // takes the server's: data {id: 57} sends id 57 back.
    val savedId = (response["data"] as? JSONObject)?.optLong("id", follow.id) ?: follow.id
    EventUtil.fire(route.callbackId, mapOf("index" to route.index, "follow" to follow.copy(id = savedId).toRouteMap()))
    leave()
}

private suspend fun deleteFollow(route: RecordsRouteState, follow: MutableState<RecordsFollowData>, leave: () -> Unit) {
    // A positive customerId picks the customer endpoint; any other value, including 0 from a
    // missing param, picks the bill endpoint.
    val url = if (route.customerId > 0) "customer/delete/followRecord" else "bill/delete/followRecord"
    val response = runCatching { postDeleteRecord(url, follow) }.getOrNull()
    if (response?.responseCode() != 200) {
        Uni.showFailToast(response?.apiMessage("删除失败") ?: "删除失败")
        return
    }
    // The opener gets only the index and a deleted flag, not the record.
    EventUtil.fire(route.callbackId, mapOf("index" to route.index, "deleted" to true))
    leave()
}

/**
 * Every field has a default, so missing params never fail: type "新增", follow type "微信", empty
 * strings and 0 ids. closed is true only for a Boolean true, and canModifyInfo is false only for a
 * Boolean false.
 */
private fun readRecordsRoute(params: Map<String, Any?>): RecordsRouteState {
    val follow = params["follow"] as? Map<*, *> ?: emptyMap<String, Any?>()
    val person = follow["followPerson"] as? Map<*, *> ?: emptyMap<String, Any?>()
    // bookId comes from the book map when that key is non-null there, else from a top-level
    // bookId; an index of "3" or 3.0 gives 3, a non-numeric one -1.
    return RecordsRouteState(
        billId = asLong(params["billId"]),
        customerId = asLong(params["customerId"]),
        index = params["index"]?.toString()?.toDoubleOrNull()?.toInt() ?: -1,
        type = params["type"]?.toString()?.ifBlank { null } ?: "新增",
        book = RecordsBookInfo(asLong((params["book"] as? Map<*, *>)?.get("bookId") ?: params["bookId"])),
        target = (params["target"] as? Map<*, *>)?.let { RecordsTargetInfo(it["name"]?.toString().orEmpty()) },
        closed = params["closed"] == true,
        overviewBookAuth = params["overviewBookAuth"] as? Boolean,
        canModifyInfo = params["canModifyInfo"] != false,
        callbackId = params["callbackId"]?.toString().orEmpty(),
        follow = RecordsFollowData(
            id = asLong(follow["id"]),
            userId = asLong(follow["userId"]),
            followPerson = RecordsFollowPerson(asLong(person["userId"]), person["name"]?.toString().orEmpty(), person["portrait"]?.toString().orEmpty()),
            type = follow["type"]?.toString()?.ifBlank { null } ?: "微信",
            details = follow["details"]?.toString().orEmpty(),
            imgList = (follow["imgList"] as? List<*>)?.map { it.toString() }.orEmpty(),
            showAlarm = follow["showAlarm"] == true,
            alarmTime = follow["alarmTime"]?.toString().orEmpty(),
            alarmDate = follow["alarmDate"]?.toString().orEmpty(),
            updateTime = follow["updateTime"]?.toString().orEmpty()
        )
    )
}

/**
 * Parses through Double and truncates: "12.9" gives 12, while null or "abc" gives 0.
 */
private fun asLong(value: Any?): Long = value?.toString()?.toDoubleOrNull()?.toLong() ?: 0L
