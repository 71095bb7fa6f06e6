/*
 * Shows a two-tab pager of stock and sold bills, and lets the user send the page's shared image
 * data onto a chosen bill as a maintenance or claim record. Route parameters are parsed once into
 * a state that holds the url, type, book id and scene, and that state is passed down to both tab
 * components and to the send flow. Picking a bill runs a server permission check, then a confirm
 * dialog, then a modify request, and on success the page closes. The selected tab is saved under a
 * page-return key before navigating to a child page and restored on return, while every exit path
 * clears that key. The loose Any? to Map, String, Long and Int helpers at the end take values that
 * may arrive as plain Kotlin values, JSONObject nodes or JSON strings.
 */
package cn.valrorio.discover.pages.discover.books.bills

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.pages.book.common.sold.SoldComponent
import cn.valrorio.book.pages.book.common.stock.StockComponent
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

val StockGreen = Color(0xFF279F45)
val SoldRed = Color(0xFFC40000)

private val logger = Logger("BooksBillsPage")

/**
 * Each of these public entry points passes its arguments unchanged to BooksBillsScreen, so all of
 * them render the same page.
 */
@Composable
fun DiscoverBooksBillsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BooksBillsScreen(params, onBack, onNavigate)
}

@Composable
fun BooksBillsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BooksBillsScreen(params, onBack, onNavigate)
}

@Composable
fun BillsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BooksBillsScreen(params, onBack, onNavigate)
}

@Composable
private fun BooksBillsScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    // Keyed on params, so the state is parsed again only when a different params map arrives.
    val state = remember(params) { readPageState(params) }
    val tabs = remember { BillsTab.entries }
    // The key joins the scene, book id, type and the url's hash with "|", for example
    // "discover-books-bills|<route>|42|img|<hash>", so each distinct request has its own saved tab
    // slot.
    val pageReturnId = remember(state.scene, state.requestBookId, state.info.type, state.info.url) {
        listOf(
            "discover-books-bills",
            state.scene.routeValue,
            state.requestBookId,
            state.info.type,
            state.info.url.hashCode(),
        ).joinToString("|")
    }
    val restoreSnapshot = remember(pageReturnId) {
        // The restored snapshot is read once per key and is null on a fresh open.
        PageReturnStateStore.take(pageReturnId) as BooksBillsReturnSnapshot?
    }
    // A saved tabIndex is clamped into the tab range, so a stale index such as 5 becomes the last
    // tab and cannot crash the pager. With no snapshot, the pager starts on the Stock tab.
    val pagerState = rememberPagerState(
        initialPage = restoreSnapshot?.tabIndex?.coerceIn(tabs.indices) ?: BillsTab.Stock.ordinal,
        pageCount = { tabs.size },
    )

    // This effect runs on first composition and again whenever the url or the requested book id
    // changes. A blank url or a book id of zero or less shows a toast and leaves the page at once,
    // so the pager never works with an unusable request.
    LaunchedEffect(state.info.url, state.requestBookId) {
        Uni.hideKeyboard()
        if (state.info.url.trim().isBlank() || state.requestBookId <= 0L) {
            Uni.showFailToast("参数错误")
            exitPage(pageReturnId, onBack)
        }
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        NavBar(
            title = "选择车辆",
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            titleColor = colorResource(R.color.color_000000),
            onBackClick = { exitPage(pageReturnId, onBack) },
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(colorResource(R.color.color_F0F0F0)),
        ) {
            // Selection is checked by comparing currentPage with the tab's ordinal. This relies on
            // tabs being BillsTab.entries in declaration order, so that page index and ordinal
            // match.
            listOf(BillsTab.Stock, BillsTab.Sold).forEach { tab ->
                BillsTabItem(
                    tab = tab,
                    selected = pagerState.currentPage == tab.ordinal,
                    textColor = colorResource(R.color.color_000000),
                    modifier = Modifier.weight(1f),
                    onClick = { coroutineScope.launch { pagerState.animateScrollToPage(tab.ordinal) } },
                )
                // The 1dp white divider is drawn only after the Stock item, so it sits between the
                // two tabs.
                if (tab == BillsTab.Stock) {
                    Box(
                        modifier = Modifier
                            .size(width = 1.dp, height = 48.dp)
                            .background(colorResource(R.color.color_FFFFFF)),
                    )
                }
            }
        }

        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))

        // Both tab components send a picked bill into the same onItem flow. Their child navigation
        // goes through navigateChild, so the current tab is saved before leaving.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) { page ->
            when (tabs[page]) {
                BillsTab.Stock -> {
                    StockComponent(
                        selectedParam = true,
                        bookIdParam = state.requestBookId,
                        sceneKeyParam = state.scene.routeValue,
                        modifier = Modifier.fillMaxSize(),
                        onItemClick = { bill -> onItem(coroutineScope, state, onBack, pageReturnId, bill) },
                        onBack = { exitPage(pageReturnId, onBack) },
                        onNavigate = { route, routeParams ->
                            navigateChild(onNavigate, pageReturnId, pagerState, tabs, route, routeParams)
                        },
                    )
                }

                BillsTab.Sold -> {
                    SoldComponent(
                        selectedParam = true,
                        bookIdParam = state.requestBookId,
                        sceneKeyParam = state.scene.routeValue,
                        modifier = Modifier.fillMaxSize(),
                        onWholesalePick = { bill -> onItem(coroutineScope, state, onBack, pageReturnId, bill) },
                        onBack = { exitPage(pageReturnId, onBack) },
                        onNavigate = { route, routeParams ->
                            navigateChild(onNavigate, pageReturnId, pagerState, tabs, route, routeParams)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Selected tabs draw their title and a 60x2dp underline in the tab's activeColor. Unselected tabs
 * use textColor and a transparent underline, so the row height stays the same either way.
 */
@Composable
private fun BillsTabItem(
    tab: BillsTab,
    selected: Boolean,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(48.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = tab.title,
            color = if (selected) tab.activeColor else textColor,
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .size(width = 60.dp, height = 2.dp)
                .background(if (selected) tab.activeColor else Color.Transparent),
        )
    }
}

/**
 * currentPage is clamped into the tab indices before it is stored, so the value later read back at
 * restore is already in range.
 */
private fun saveReturnState(pageReturnId: String, pagerState: PagerState, tabs: List<BillsTab>) {
    PageReturnStateStore.put(
        pageReturnId,
        BooksBillsReturnSnapshot(
            tabIndex = pagerState.currentPage.coerceIn(tabs.indices),
        ),
    )
}

/**
 * The tab state is saved before the navigation callback is called. This order matters because the
 * navigation may remove this composable before any later save could run.
 */
internal fun navigateChild(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    pageReturnId: String,
    pagerState: PagerState,
    tabs: List<BillsTab>,
    route: String,
    params: Map<String, Any?>,
) {
    saveReturnState(pageReturnId, pagerState, tabs)
    onNavigate(route, params)
}

/**
 * The saved tab snapshot is removed before going back, so the next fresh open of the same request
 * starts on the default tab instead of restoring an old one.
 */
internal fun exitPage(pageReturnId: String, onBack: () -> Unit) {
    PageReturnStateStore.remove(pageReturnId)
    onBack()
}

/** 构造分享内容 JSON 字符串 */
private fun createShareValue(state: BooksBillsState): String {
    // The fields are trimmed, and a blank type falls back to "img". For example, type " " and url
    // " a.jpg " produce {"name":"img","value":["a.jpg"]}.
    return JSONObject()
        .put("name", state.info.type.trim().ifBlank { "img" })
        .put("value", org.json.JSONArray().put(state.info.url.trim()))
        .toString()
}

/** 提交分享单据，成功后退出页面 */
private fun doSend(
    state: BooksBillsState,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    onBack: () -> Unit,
    pageReturnId: String,
    bill: Bill,
) {
    // The url and the user id are checked again here because this runs after a dialog, not
    // straight from the page-level check.
    if (state.info.url.trim().isBlank()) {
        Uni.showToast("分享内容为空，请返回重试")
        return
    }
    if (userService.getUser().userId <= 0L) {
        Uni.showToast("用户信息异常，请重新登录")
        return
    }
    coroutineScope.launch {
        Uni.showLoading("请稍候...")
        try {
            // A bill whose bookId is zero or negative falls back to the book id requested by the
            // page.
            val targetBookId = bill.bookId.takeIf { it > 0L } ?: state.requestBookId
            val shareValue = createShareValue(state)
            val (ok, message) = modifyShareBill(bill, targetBookId, state.scene, shareValue)
            // The loading indicator is hidden before the result is branched on, so it is cleared
            // on both the success path and the failure path.
            Uni.hideLoading()
            if (!ok) {
                Uni.showToast(message.ifBlank { "发送失败" })
                return@launch
            }
            Uni.showToast("发送成功")
            // After the success toast, the page waits one second before leaving.
            delay(1000)
            exitPage(pageReturnId, onBack)
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (error: Exception) {
            logger.error("[BooksBillsPage] doSend error", error.message)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        }
    }
}

/** 发送前确认 */
private fun openSendConfirm(
    state: BooksBillsState,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    onBack: () -> Unit,
    pageReturnId: String,
    bill: Bill,
) {
    Uni.showModal(
        title = "提示",
        content = "确定发送吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
    ) { result ->
        if (result.confirm) {
            doSend(state, coroutineScope, onBack, pageReturnId, bill)
        }
    }
}

/** 已有记录时确认是否替换 */
private fun openReplaceConfirm(
    state: BooksBillsState,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    onBack: () -> Unit,
    pageReturnId: String,
    bill: Bill,
) {
    // The dialog text depends on the scene. Any scene other than CarMaintainRecord gets the
    // claim-record wording.
    val title = if (state.scene == ShareScene.CarMaintainRecord) {
        "此车已有维保记录，是否替换掉？"
    } else {
        "此车已有出险理赔记录，是否替换掉？"
    }
    Uni.showModal(
        title = "提示",
        content = title,
        showCancel = true,
        cancelText = "是", // 取消按钮显示“是”，点击后执行替换
        confirmText = "否",
    ) { result ->
        if (!result.confirm) {
            // doSend runs when result.confirm is false, which is the button labelled by
            // cancelText.
            doSend(state, coroutineScope, onBack, pageReturnId, bill)
        }
    }
}

/** 选中单据后校验分享权限 */
private fun onItem(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    state: BooksBillsState,
    onBack: () -> Unit,
    pageReturnId: String,
    bill: Bill,
) {
    // Flow: check the user, run the server check, then open a dialog chosen by the returned code.
    // The send itself happens only from the later dialogs.
    Uni.hideKeyboard()
    if (userService.getUser().userId <= 0L) {
        Uni.showToast("用户信息异常，请重新登录")
        return
    }
    coroutineScope.launch {
        Uni.showLoading("请稍候...")
        try {
            val (code, _) = checkShareBill(bill.billId, state.scene)
            Uni.hideLoading()
            // 200 leads to the plain send confirm, and 400 leads to an information-only modal that
            // has no follow-up action. Every other code leads to the replace prompt, including 0
            // when the response has neither code nor status.
            when (code) {
                200 -> openSendConfirm(state, coroutineScope, onBack, pageReturnId, bill)
                400 -> {
                    val message = if (state.scene == ShareScene.CarMaintainRecord) {
                        "您暂无权限修改此车维保记录"
                    } else {
                        "您暂无权限修改此车出险理赔记录"
                    }
                    Uni.showModal(
                        title = "提示",
                        content = message,
                        showCancel = false,
                        confirmText = "确定",
                    )
                }
                else -> openReplaceConfirm(state, coroutineScope, onBack, pageReturnId, bill)
            }
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (error: Exception) {
            logger.error("[BooksBillsPage] onItem error", error.message)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        }
    }
}

/**
 * The request runs on the IO dispatcher, and the endpoint is chosen by scene. The result pairs
 * responseCode() with the msg field, which becomes an empty string when it is absent.
 */
private suspend fun checkShareBill(billId: Long, scene: ShareScene): Pair<Int, String> {
    val response = withContext(Dispatchers.IO) {
        if (scene == ShareScene.CarMaintainRecord) {
            httpManager.post<Map<String, Any?>>(
                "bill/check/maintenance",
                mapOf("userId" to userService.getUser().userId, "billId" to billId),
            )
        } else {
            httpManager.post<Map<String, Any?>>(
                "bill/check/claimSettlement",
                mapOf("userId" to userService.getUser().userId, "billId" to billId),
            )
        }
    }
    return response.responseCode() to response["msg"].asString()
}

/**
 * Both branches send the same ids, but the share JSON goes under a different key for each scene:
 * maintenanceUrl or claimSettlement.
 */
private suspend fun modifyShareBill(
    bill: Bill,
    bookId: Long,
    scene: ShareScene,
    shareValue: String,
): Pair<Boolean, String> {
    val request: Map<String, Any?>
    val api: String
    if (scene == ShareScene.CarMaintainRecord) {
        request = mapOf(
            "userId" to userService.getUser().userId,
            "billId" to bill.billId,
            "bookId" to bookId,
            "maintenanceUrl" to shareValue,
        )
        api = "bill/modify/maintenance"
    } else {
        request = mapOf(
            "userId" to userService.getUser().userId,
            "billId" to bill.billId,
            "bookId" to bookId,
            "claimSettlement" to shareValue,
        )
        api = "bill/modify/claimSettlement"
    }
    val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(api, request)
    }
    // Success means a response code of exactly 200. The message is returned whatever the code, so
    // callers can show it on failure.
    return (response.responseCode() == 200) to response["msg"].asString()
}

/**
 * When params["data"] converts to a map, that map is used as the source. Otherwise the top-level
 * params are used.
 */
private fun readPageState(params: Map<String, Any?>): BooksBillsState {
    val data = params["data"].asMap() ?: params
    val defaults = SendInfo()
    val scene = ShareScene.from(data["scene"])
    // Values are layered as SendInfo defaults, then top-level fields, then fields inside info. A
    // blank string or a non-positive id falls back to the layer below. For example, data {url:"a",
    // info:{url:" ", bookId:"7"}} gives url "a" and bookId 7.
    val base = defaults.copy(
        type = data["type"].asString().trim().ifBlank { defaults.type },
        url = data["url"].asString().trim().ifBlank { defaults.url },
        bookId = data["bookId"].asLong().takeIf { it > 0L } ?: defaults.bookId,
    )
    val info = data["info"].asMap()?.let {
        base.copy(
            type = it["type"].asString().trim().ifBlank { base.type },
            url = it["url"].asString().trim().ifBlank { base.url },
            bookId = it["bookId"].asLong().takeIf { id -> id > 0L } ?: base.bookId,
        )
    } ?: base
    return BooksBillsState(
        info = info,
        scene = scene,
    )
}

/** 优先取 code，缺失时取 status */
private fun Map<String, Any?>.responseCode(): Int {
    // The status value is passed as the fallback, so it is used when code is missing or cannot be
    // read as an Int. For example, {status:"200"} gives 200, and a map with neither field gives 0.
    return this["code"].asInt(this["status"].asInt())
}

/** 将 Map、JSONObject 或 JSON 字符串转为键为字符串的 Map */
private fun Any?.asMap(): Map<String, Any?>? {
    // Keys are converted with toString, so a null key becomes the string "null". A string is
    // parsed only when it starts with "{", and a parse failure gives null instead of throwing.
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMap()
        is String -> {
            val text = trim()
            if (text.isNotBlank() && text.startsWith("{")) {
                runCatching { JSONObject(text).toMap() }.getOrNull()
            } else {
                null
            }
        }
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    // A LinkedHashMap keeps the keys in the order the JSONObject iterator returned them. Each
    // value is normalized recursively.
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

private fun normalizeJsonValue(value: Any?): Any? {
    // JSONObject.NULL is mapped to Kotlin null, so callers can treat a missing key and a JSON null
    // the same way.
    if (value == null || value == JSONObject.NULL) {
        return null
    }
    return when (value) {
        is JSONObject -> value.toMap()
        is JSONArray -> {
            val list = ArrayList<Any?>()
            // Array elements are normalized one by one, so nested objects and arrays become Map
            // and List all the way down.
            for (i in 0 until value.length()) {
                list.add(normalizeJsonValue(value.opt(i)))
            }
            list
        }
        else -> value
    }
}

internal fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    // Only String, Number and Boolean are returned as text. Maps, lists and other types give the
    // default instead.
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is Long -> this
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is Int -> this
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}
