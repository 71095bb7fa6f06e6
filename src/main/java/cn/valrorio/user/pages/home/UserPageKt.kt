/*
 * Drives the user home page: it refreshes the user record, guards menu navigation with a per-press
 * request id, routes taps on metric tiles and menu rows to pages, and turns loose JSON responses
 * into Kotlin maps and lists. refreshUserData writes each patched user into UserPageState in
 * stages, and refreshCounts runs on each stage's result. Menu taps go through beginMenuAction,
 * then navigateMenu's frame wait, then openUserRoute. The route-finished event or finishMenuAction
 * clears the id again. The private helpers at the bottom turn Number, String, JSONObject and
 * JSONArray values into plain Int, String, Map and List values, falling back to 0 or empty results
 * so that callers never handle parse errors.
 */
package cn.valrorio.user.pages.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.user.R
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

internal fun refreshUserData(state: UserPageState, scope: CoroutineScope) {
    // The refreshing flag lets only one refresh run at a time. A tap or event that arrives
    // mid-refresh is dropped, not queued.
    if (state.refreshing) return
    state.refreshing = true
    scope.launch {
        try {
            // The local patch is read again before each of the three stages, so a patch recorded
            // during a slow IO call still applies to the later results.
            val localPatch = activeLocalUserPatch(state)
            userService.getRuntimeUserInfo()?.let { runtime ->
                publishPatchedRuntimeUser(runtime, localPatch).also {
                    // Each stage replaces state.user with a copy of the patched user. A later
                    // stage that returns non-null overwrites an earlier one, so the VIP result
                    // wins when all three succeed.
                    state.user = it.copy()
                    refreshCounts(state, scope, it)
                }
            }
            // Both fetches run on Dispatchers.IO, one after the other. A null result skips that
            // stage and keeps the previous user.
            val refreshedUser = withContext(Dispatchers.IO) { refreshedUser() }
            if (refreshedUser != null) {
                publishPatchedRuntimeUser(refreshedUser, activeLocalUserPatch(state)).also {
                    state.user = it.copy()
                    refreshCounts(state, scope, it)
                }
            }
            val refreshedVipUser = withContext(Dispatchers.IO) { refreshedVipUser() }
            if (refreshedVipUser != null) {
                publishPatchedRuntimeUser(refreshedVipUser, activeLocalUserPatch(state)).also {
                    state.user = it.copy()
                    refreshCounts(state, scope, it)
                }
            }
        } finally {
            // The flag is reset in finally, so an exception or cancellation in any stage still
            // allows the next refresh.
            state.refreshing = false
        }
    }
}

/**
 * Returns null while another transition is pending, because a non-zero id means busy. Otherwise it
 * stamps the pressed key and a System.nanoTime id, which the caller must hand back to
 * finishMenuAction or to the route-finished event.
 */
internal fun beginMenuAction(state: UserPageState, key: String): Long? {
    if (state.navigationTransitionRequestId != 0L) return null
    val requestId = System.nanoTime()
    state.navigationPressedKey = key
    state.navigationTransitionRequestId = requestId
    return requestId
}

internal fun finishMenuAction(state: UserPageState, requestId: Long) {
    // A stale id is ignored, so a late finish from an earlier press cannot clear a newer press's
    // highlight.
    if (state.navigationTransitionRequestId != requestId) return
    state.navigationPressedKey = ""
    state.navigationTransitionRequestId = 0L
}

internal fun navigateMenu(
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    key: String,
    routeName: String,
    params: Map<String, Any> = emptyMap()
) {
    // A second tap while a transition is pending returns here without launching anything.
    val requestId = beginMenuAction(state, key) ?: return
    scope.launch {
        // Let two frames pass before navigating.
        withFrameNanos { }
        withFrameNanos { }
        // If the id was cleared or replaced during the two frames, the navigation is abandoned.
        // The id is also passed in params so the route-finished event can match it later.
        if (state.navigationTransitionRequestId != requestId) return@launch
        openUserRoute(
            routeName,
            params + mapOf("__routeTransitionRequestId" to requestId),
            onNavigate
        )
    }
}

internal fun DisposableEffectScope.userPageEffect(
    state: UserPageState,
    scope: CoroutineScope,
    navigating: State<Boolean>
): DisposableEffectResult {
    // Registers three listeners and returns a result that unregisters all three on dispose, so
    // their lifetime matches the effect.
    val refreshListener = EventUtil.on("me.onTab") {
        syncRuntimeUserToState(state, scope)
        refreshUserData(state, scope)
    }
    // The payload first passes through rememberLocalUserPatch, and its result is passed to
    // syncRuntimeUserToState before the full refresh starts.
    val userInfoUpdatedListener = EventUtil.on("user.info.updated") { payload ->
        syncRuntimeUserToState(state, scope, rememberLocalUserPatch(state, payload))
        refreshUserData(state, scope)
    }
    val navigationFinishedListener = EventUtil.on("main.routeTransition.finished") { payload ->
        val requestId = payload.asObjectMap()["__routeTransitionRequestId"].asStringValue().toLongOrNull() ?: 0L
        if (requestId != 0L && requestId == state.navigationTransitionRequestId) {
            // The highlight is kept while navigating.value is still true. Only the request id is
            // cleared here.
            if (!navigating.value) state.navigationPressedKey = ""
            state.navigationTransitionRequestId = 0L
        }
    }
    return onDispose {
        EventUtil.off(refreshListener)
        EventUtil.off(userInfoUpdatedListener)
        EventUtil.off(navigationFinishedListener)
    }
}

internal fun openUserInfoRoute(onNavigate: (String, Map<String, Any?>) -> Unit) {
    openUserRoute("pages/user/uinfo/uinfo/uinfo", onNavigate = onNavigate)
}

internal fun openIdcardClick(info: UserInfo, onNavigate: (String, Map<String, Any?>) -> Unit) {
    openIdcardPage(info, onNavigate)
}

internal fun openCorpClick(
    info: UserInfo,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    openCorpPage(info, scope, onNavigate)
}

internal fun openMyCoinClick(onNavigate: (String, Map<String, Any?>) -> Unit) {
    openUserRoute("pages/payment/coin-shop/my-coin/myCoin", onNavigate = onNavigate)
}

internal fun openVipClick(onNavigate: (String, Map<String, Any?>) -> Unit) {
    openUserRoute("pages/payment/vip/vip", onNavigate = onNavigate)
}

internal fun openInvoiceClick(
    info: UserInfo,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    openInvoicePage(info, scope, onNavigate)
}

// Metric tile showing the personal real-name verification state.
@Composable
internal fun RealNameMetric(
    verified: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A remembered source with a null indication makes the tile clickable without any ripple.
    val metricInteractionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .height(90.dp)
            .clickable(metricInteractionSource, null, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.height(43.dp)
        ) {
            Image(
                painter = painterResource(
                    if (verified) R.drawable.ucenter_realname else R.drawable.ucenter_no_realname
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 15.dp)
                    .width(56.dp)
                    .height(20.dp),
                contentScale = ContentScale.FillBounds
            )
        }
        MetricLabel("个人实名认证")
    }
}

// Metric tile showing the corporate authentication state.
@Composable
internal fun CorpMetric(
    statusText: String,
    authenticated: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same layout as RealNameMetric, but the image is 50dp wide instead of 56dp.
    val metricInteractionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .height(90.dp)
            .clickable(metricInteractionSource, null, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.height(43.dp)
        ) {
            Image(
                painter = painterResource(
                    if (authenticated) R.drawable.shop_corp_auth else R.drawable.shop_corp_noauth
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 15.dp)
                    .width(50.dp)
                    .height(20.dp),
                contentScale = ContentScale.FillBounds
            )
        }
        // Any status other than the plain label is shown in red.
        MetricLabel(statusText, if (statusText == "企业认证") Color.Black else Color(0xFFC40000))
    }
}

// MenuRow composable: a tappable row with an image, a title, an optional value and
// a trailing icon, which shows a pressed colour while touched or when navigationPressed is set.
@Composable
internal fun MenuRow(
    image: Int,
    title: String,
    value: String = "",
    height: Float = 50f,
    navigationPressed: Boolean = false,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // isPressed comes from the clickable's own interaction source. pendingPressed tracks the raw
    // pointer. The row is tinted when either is true or when the caller forces navigationPressed.
    val isPressed by interactionSource.collectIsPressedAsState()
    var pendingPressed by remember { mutableStateOf(false) }
    val backgroundColor = if (pendingPressed || isPressed || navigationPressed) {
        colorResource(id = R.color.color_pressed)
    } else {
        Color.Transparent
    }
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed = false lets this loop still see the down even when
                    // another handler on the row has already consumed it.
                    awaitFirstDown(requireUnconsumed = false)
                    pendingPressed = true
                    waitForUpOrCancellation()
                    // Runs on both release and cancellation, so the tint clears even when the
                    // finger drags away.
                    pendingPressed = false
                }
            }
            .background(color = backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // 左侧：图标 + 标题
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(
                painter = painterResource(id = image),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 20.dp)
                    .size(19.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = title,
                modifier = Modifier.padding(start = 12.5.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp
            )
        }
        
        // 右侧：数值 + 图标
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A blank value shows no text, and only the trailing icon stays on the right.
            if (value.isNotBlank()) {
                Text(
                    text = value,
                    color = colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
            
            Icon(
                symbol = "\uEAC3",
                iconSize = 13f,
                iconColor = colorResource(id = R.color.color_A9A9A9),
                modifier = Modifier.padding(start = 8.dp, end = 15.dp)
            )
        }
    }
}

internal fun openInvoicePage(
    user: UserInfo,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val userId = user.userId
    // A user id of zero or less does nothing: no loading indicator and no request.
    if (userId <= 0L) return
    scope.launch {
        Uni.showLoading()
        val response = withContext(Dispatchers.IO) { invoiceResponse(userId) }
        Uni.hideLoading()
        // responseCode checks "code" first and then "status". Any value other than 200 shows
        // errorMessage and stays on the page.
        if (response.responseCode() != 200) {
            Uni.showFailToast(response.errorMessage())
            return@launch
        }
        val invoices = response["data"].asMapList()
        // No invoices opens the auth page. Exactly one invoice with status 1 opens that invoice
        // alone. Every other case, including a single invoice with a different status, opens the
        // list page.
        when {
            invoices.isEmpty() -> openUserRoute("pages/payment/invoice/auth/auth", onNavigate = onNavigate)
            invoices.size == 1 && invoices.first()["status"].asInt() == 1 -> {
                openUserRoute("pages/payment/invoice/invoice/invoice", mapOf("invoice" to invoices.first()), onNavigate)
            }

            else -> openUserRoute("pages/payment/invoice/invoices/invoices", mapOf("invoices" to invoices), onNavigate)
        }
    }
}

internal fun openLiveStreamingPage(
    user: UserInfo,
    index: Int,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val userId = user.userId
    if (userId <= 0L) return
    scope.launch {
        Uni.showLoading()
        val params = mapOf("userId" to userId, "type" to -1L, "pageNum" to 1L, "pageSize" to 100L)
        // index 0 selects one account list path, and any other index selects the other.
        val listPath = if (index == 0) "zhiboAuth/get/dyAccounts" else "zhiboAuth/get/ksAccounts"
        // Both requests run at the same time inside coroutineScope, and the loading indicator
        // hides only after both finish.
        val (list, responses) = coroutineScope {
            val list = async { fetchListValue(listPath, params) }
            val responses = async { loadLiveItems(userId) }
            list.await() to responses.await()
        }
        Uni.hideLoading()
        // Fewer than two entries means the live config is missing. With at least two, entry 0 is
        // used for dyParam and entry 1 for ksParam.
        if (responses.size < 2) {
            Uni.showFailToast("获取直播配置失败")
            return@launch
        }
        val dyMap = responses[0]
        val ksMap = responses[1]
        openUserRoute(
            "pages/payment/live-streaming/liveStreaming",
            mapOf(
                "index" to index,
                "sessionId" to "live-$userId-${System.nanoTime()}",
                "list" to list,
                "dyParam" to dyMap.toLiveParam(),
                "ksParam" to ksMap.toLiveParam(),
            ),
            onNavigate,
        )
    }
}

internal fun launchShare(scope: CoroutineScope, block: suspend () -> Boolean) {
    scope.launch {
        // The block runs on Dispatchers.IO. Only a false result shows the failure toast.
        val ok = withContext(Dispatchers.IO) { block() }
        if (!ok) Uni.showFailToast("分享失败")
    }
}

internal suspend fun fetchIntValue(path: String, params: Map<String, Any?>): Int {
    return try {
        val response = fetchMapValue(path, params)
        // A non-200 response or any exception both yield 0, so callers cannot tell a failure from
        // a real count of zero.
        if (response.responseCode() == 200) response["data"].asInt() else 0
    } catch (_: Exception) {
        0
    }
}

internal suspend fun fetchListValue(path: String, params: Map<String, Any?>): List<Map<String, Any?>> {
    return try {
        val response = fetchMapValue(path, params)
        // Non-200 responses and exceptions both give an empty list. A successful response whose
        // data is not an array also gives an empty list through asMapList.
        if (response.responseCode() != 200) emptyList() else response["data"].asMapList()
    } catch (_: Exception) {
        emptyList()
    }
}

internal suspend fun fetchMapValue(path: String, params: Map<String, Any?>): Map<String, Any?> {
    return try {
        // The cast checks only that the result is a Map. A non-map result throws and falls into
        // the catch block.
        httpManager.post(path, params) as Map<String, Any?>
    } catch (_: Exception) {
        // The fallback code -1 makes responseCode return -1, so every caller treats it as a
        // failure, and errorMessage returns this msg.
        mapOf("code" to -1, "msg" to "网络异常，请稍后再试")
    }
}

internal fun corpStatusText(corps: List<Map<String, Any?>>): String {
    return when (corpStatusCode(corps)) {
        -1 -> "认证失败"
        2 -> "审核中"
        3 -> "已付款 待认证"
        else -> "企业认证"
    }
}

/**
 * Priority follows the order of checks, not the order in the list. For example, statuses [1, 3, 2]
 * give 2, and an empty list gives 0.
 */
private fun corpStatusCode(corps: List<Map<String, Any?>>): Int {
    val statuses = corps.map { it["status"].asInt() }
    return when {
        statuses.contains(-1) -> -1
        statuses.contains(2) -> 2
        statuses.contains(3) -> 3
        statuses.contains(1) -> 1
        else -> 0
    }
}

internal fun invoiceStatusText(user: UserInfo, invoices: List<Map<String, Any?>>): String {
    // A blank status becomes "未开通". Only "已开通" with at least one invoice gets a suffix.
    var status = user.invoice.status.trim().ifBlank { "未开通" }
    if (status != "已开通" || invoices.isEmpty()) return status
    // Only the last invoice is used. For example, a last status of 0 gives "已开通 审核中", while status
    // 1 or any unknown code leaves "已开通" unchanged.
    val invoiceStatus = invoices.last()["status"].asInt()
    val suffix = when (invoiceStatus) {
        -1 -> "待提交"
        0 -> "审核中"
        2 -> "审核失败"
        else -> ""
    }
    if (suffix.isNotBlank()) status = "$status $suffix"
    return status
}

private fun vipDisplayText(user: UserInfo): String {
    val icon = user.vip.icon.trim()
    if (icon.isNotBlank()) {
        // The level label is taken from the icon address by removing a fixed prefix and the ".png"
        // extension. An address without that prefix is kept apart from the extension.
        return icon.replace("https://download.vendor.example/app/vip/level/", "").replace(".png", "")
    }
    // A status that is neither blank nor "未开通", for example "已过期", still shows "VIP" when there is
    // no icon.
    if (user.vip.status != "未开通" && user.vip.status.isNotBlank()) return "VIP"
    return "未开通"
}

// 说明：“我的”页面数据解析辅助函数。

/**
 * 规范状态文案，未知状态统一为“未开通”。
 */
private fun String.statusBadgeText(): String =
    when (trim()) {
        "已开通" -> "已开通"
        "已过期" -> "已过期"
        else -> "未开通"
    }

/**
 * 安全转 Int，兼容 Number/String。
 */
internal fun Any?.asInt(): Int = when (this) {
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: 0
    else -> 0
}

/**
 * 安全转 String，空值统一返回空串。
 */
private fun Any?.asStringValue(): String {
    // A null value becomes "". Any other value uses toString, so the Long 5 becomes "5".
    return this?.toString().orEmpty()
}

/**
 * 把任意结构转成“对象数组”。
 */
internal fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asObjectMapOrNull() }
    is JSONArray -> buildList {
        for (i in 0 until length()) {
            // opt returns null for out-of-range or missing slots, and those slots are skipped.
            opt(i).asObjectMapOrNull()?.let(::add)
        }
    }
    is String -> runCatching {
        // A string is parsed as a JSON array. Malformed text or a JSON object string gives an
        // empty list instead of throwing.
        JSONArray(this).asMapList()
    }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * 读取统一响应里的业务码。
 */
internal fun Map<String, Any?>.responseCode(): Int {
    val code = this["code"].asInt()
    // A code of 0, missing or non-numeric falls back to "status". For example, {"status": 200}
    // gives 200 and {"code": "200"} gives 200.
    return if (code != 0) code else this["status"].asInt()
}

/**
 * 读取统一响应里的错误信息。
 */
internal fun Map<String, Any?>.errorMessage(): String {
    // "msg" is tried before "message". If both are blank, a fixed default is returned.
    val msg = this["msg"].asStringValue()
    if (msg.isNotBlank()) return msg
    val message = this["message"].asStringValue()
    return if (message.isNotBlank()) message else "获取数据失败"
}

/**
 * 读取响应里的 data 数组，业务码非 200 时返回空列表。
 */
internal fun Map<String, Any?>.liveItems(): List<Map<String, Any?>> {
    if (responseCode() != 200) return emptyList()
    // Reads "data" directly as an array. liveAccountList below instead expects an object wrapping
    // a "list" array.
    return this["data"].asMapList()
}

/**
 * 读取响应里的 data.list，业务码非 200 时返回空列表。
 */
internal fun Map<String, Any?>.liveAccountList(): List<Map<String, Any?>> {
    if (responseCode() != 200) return emptyList()
    // A data value that is not an object becomes an empty map, so a missing "list" still gives an
    // empty list.
    return this["data"].asObjectMap()["list"].asMapList()
}

/**
 * 安全转对象 Map。
 */
private fun Any?.asObjectMap(): Map<String, Any?> = asObjectMapOrNull() ?: emptyMap()

/**
 * 尝试转对象 Map，失败返回 null。
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.asObjectMapOrNull(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> this as Map<String, Any?>
    is JSONObject -> toMapValue()
    is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
    else -> null
}

/**
 * 把 JSONObject 转为普通 Kotlin Map。
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    // A linked map keeps the iteration order of keys().
    val out = linkedMapOf<String, Any?>()
    val iter = keys()
    while (iter.hasNext()) {
        val key = iter.next()
        // Nested JSONObject and JSONArray values are converted recursively, so the result holds no
        // org.json types.
        out[key] = opt(key).normalizeJsonValue()
    }
    return out
}

/**
 * 把 JSONArray 转为普通 List。
 */
private fun JSONArray.toListValue(): List<Any?> {
    val out = mutableListOf<Any?>()
    for (i in 0 until length()) {
        // Elements go through the same normalization as map values, so nested arrays and objects
        // are converted as well.
        out += opt(i).normalizeJsonValue()
    }
    return out
}

/**
 * 递归规范化 JSON 值，避免 JSONObject/JSONArray 混入。
 */
private fun Any?.normalizeJsonValue(): Any? = when (val value = this) {
    // JSONObject.NULL is turned into a real Kotlin null, so callers see an absent value the same
    // way whether it was missing or JSON null.
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMapValue()
    is JSONArray -> value.toListValue()
    else -> value
}

/**
 * 把商品字典映射为直播参数（price 取自 money）。
 */
private fun Map<String, Any?>.toLiveParam(): Map<String, Any?> = mapOf(
    "payId" to "",
    "zhiboId" to this["zhiboId"].asStringValue(),
    "name" to this["name"].asStringValue(),
    "price" to this["money"].asStringValue(),
    "status" to this["status"].asStringValue(),
    "endTime" to this["endTime"].asStringValue()

)
