/*
 * Lets a user reorder the home bottom tabs by long-press dragging rows, with a live bottom-bar
 * preview underneath, and saves the new order. On entry the order comes from local storage, else
 * from the user's tabbars, else from defaultTabTexts, and buildTabList turns it into TabbarItems,
 * always appending the fixed tabs. Drag gestures in SortableTabbarRow only forward deltas to
 * TabbarPageState, which owns sortList, previewSortList and tabList. When endDrag reports a
 * change, saveTabbars rebuilds tabList from sortList, writes storage and userService, fires a
 * reload event, then posts to the server. Stored and compared text always uses "账本"; "账套" appears
 * only on screen.
 */
package cn.valrorio.user.pages.user.setting.tabbar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun UcenterSettingTabbarPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) {
    // Kept across recompositions only; a fresh page instance starts empty until the effect below
    // fills it.
    val state = remember { TabbarPageState() }
    val uid = userService.user.userId
    val isDarkMode by displayService.isDarkMode().collectAsState()

    // Runs again whenever params or uid change, replacing the whole list; saved text wins over the
    // user's tabbars, which win over defaults.
    LaunchedEffect(params, uid) {
        // Storage is read off the main thread; the result is applied back on the effect's
        // coroutine.
        val saved = withContext(Dispatchers.IO) { savedValue(uid) }
        val tabTexts = parseSavedTabTexts(saved).ifEmpty {
            userService.user.tabbars.ifEmpty { defaultTabTexts }
        }
        state.applyList(buildTabList(tabTexts))
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar("自定义首页", onBackClick = onBack)
        Box(modifier = Modifier.fillMaxWidth().weight(1f).background(colorResource(R.color.color_F0F0F0)), contentAlignment = Alignment.TopStart) {
            val density = LocalDensity.current
            val rowHeightPx = with(density) { ROW_HEIGHT_DP.dp.toPx() }
            // While dragging, rows are laid out from the preview order
            val renderList = if (state.draggingText != null) state.previewSortList else state.sortList
            // Rows are stacked at the Box's top start, so each row's vertical position comes
            // entirely from the offset that rowOffsetPx returns; the fixed height keeps the
            // container sized for every row.
            Box(modifier = Modifier.fillMaxWidth().height((ROW_HEIGHT_DP * max(renderList.size, 0)).dp)) {
                renderList.forEachIndexed { index, item ->
                    key(item.text) {
                        val isDragging = state.draggingText == item.text
                        val offsetY = state.rowOffsetPx(item, index, rowHeightPx)
                        SortableTabbarRow(
                            item = item,
                            isDragging = isDragging,
                            rowOffsetY = offsetY,
                            onDragStart = { state.startDrag(item.text) },
                            onDrag = { dragAmountY -> state.dragBy(dragAmountY, rowHeightPx) },
                            onDragEnd = {
                                if (state.endDrag()) {
                                    // Saving only when endDrag returns true means a drop that
                                    // leaves the order as it was causes no storage write, event or
                                    // network call.
                                    saveTabbars(uid, state)
                                }
                            },
                            onDragCancel = { state.cancelDrag() },
                            isDarkMode = isDarkMode,
                        )
                    }
                }
            }
        }
        // Reads tabList, not sortList, so the preview updates only after a save rebuilds it;
        // tapping changes just the highlighted index.
        TabbarPreview(
            tabList = state.tabList,
            currentTabIndex = state.currentTabIndex,
            onSelect = { state.currentTabIndex = it },
            isDarkMode = isDarkMode,
        )
    }
}

@Composable
private fun SortableTabbarRow(
    item: TabbarItem,
    isDragging: Boolean,
    rowOffsetY: Float,
    isDarkMode: Boolean,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit,
) {
    // pointerInput below is keyed on Unit and never restarts, so these wrappers let its long-lived
    // coroutine call the newest lambdas instead of the ones captured at first composition.
    val currentOnDragStart by rememberUpdatedState(onDragStart)
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnDragEnd by rememberUpdatedState(onDragEnd)
    val currentOnDragCancel by rememberUpdatedState(onDragCancel)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(ROW_HEIGHT_DP.dp)
            .zIndex(if (isDragging) 1f else 0f)
            .offset { IntOffset(0, rowOffsetY.roundToInt()) }
            .then(if (isDragging) Modifier.shadow(8.dp) else Modifier)
            .background(colorResource(R.color.color_FFFFFF))
            .pointerInput(Unit) {
                // Dragging starts only after a long press, so a short tap does not move a row;
                // each delta is consumed and only its vertical part is passed on.
                detectDragGesturesAfterLongPress(
                    onDragStart = {
                        currentOnDragStart.invoke()
                    },
                    onDragEnd = {
                        currentOnDragEnd.invoke()
                    },
                    onDragCancel = {
                        currentOnDragCancel.invoke()
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        currentOnDrag.invoke(dragAmount.y)
                    }
                )
            }
    ) {
        Row(modifier = Modifier.fillMaxWidth().weight(1f).padding(start = 15.dp, end = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painter = painterResource(id = if (isDarkMode) item.iconDark else item.icon), contentDescription = null, modifier = Modifier.size(20.dp), contentScale = ContentScale.Fit)
            Text(
                text = previewTabText(item.text),
                modifier = Modifier.padding(start = 7.5.dp).weight(1f),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Image(painter = painterResource(id = R.drawable.drag), contentDescription = null, modifier = Modifier.width(20.dp).height(25.dp), contentScale = ContentScale.Fit)
        }
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(colorResource(R.color.color_DCDCDC)))
    }
}

@Composable
private fun TabbarPreview(tabList: List<TabbarItem>, currentTabIndex: Int, onSelect: (Int) -> Unit, isDarkMode: Boolean) {
    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).navigationBarsPadding()) {
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(colorResource(R.color.color_DCDCDC)))
        Row(modifier = Modifier.fillMaxWidth().height(60.dp), verticalAlignment = Alignment.Top) {
            tabList.forEachIndexed { index, item ->
                val active = index == currentTabIndex
                Column(
                    modifier = Modifier.weight(1f).height(60.dp).clickable { onSelect(index) }.padding(top = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The active tab always shows selectedIcon whatever the theme; dark mode only
                    // affects inactive icons.
                    Image(painter = painterResource(id = if (active) item.selectedIcon else if (isDarkMode) item.iconDark else item.icon), contentDescription = null, modifier = Modifier.size(24.dp), contentScale = ContentScale.Fit)
                    Text(
                        text = previewTabText(item.text),
                        modifier = Modifier.padding(top = 2.dp),
                        color = if (active) Color(0xFFC40000) else colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(10f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Regenerates tabList from the current sortList through buildTabList, so fixed tabs missing from
 * sortList are appended again. If the selected index now points past the end it falls back to 0;
 * e.g. index 4 with a 4-item list becomes 0.
 */
private fun rebuildTabListFromSort(state: TabbarPageState): List<String> {
    state.tabList.clear()
    state.tabList.addAll(buildTabList(state.sortList.map { it.text }))
    if (state.currentTabIndex >= state.tabList.size) {
        state.currentTabIndex = 0
    }
    return state.tabList.map { it.text }
}

/**
 * The local copy, the in-memory user and the reload event are all updated before the server
 * answers, and a server failure only shows a toast; none of them are rolled back.
 */
private fun saveTabbars(uid: Long, state: TabbarPageState) {
    val tabbars = rebuildTabListFromSort(state)
    StorageUtil.getInstance().put("Tabbar-$uid", JSONArray(tabbars).toString())
    // The lock is taken on userService itself, so it only excludes other code that synchronizes on
    // that same object.
    synchronized(userService) { userService.user.tabbars = tabbars }
    EventUtil.fire(
        "main.tabbar.reload",
        mapOf(
            "userId" to uid,
            "tabbars" to tabbars,
            "token" to System.currentTimeMillis(),
        ),
    )
    // The request runs in a top-level scope, so leaving the page does not cancel it or its toasts.
    tabbarSaveScope.launch {
        Uni.showLoading("请稍后")
        try {
            val result = withContext(Dispatchers.IO) { saveTabbarsResponse(uid, tabbars) }
            Uni.hideLoading()
            // A reply with neither a numeric "code" nor "status" yields 0 and is treated as a
            // failure.
            if (responseCode(result) != 200) {
                Uni.showFailToast(responseMessage(result, "设置失败"))
                return@launch
            }
            Uni.showSuccessToast("设置成功")
        } catch (error: Exception) {
            logger.error("[TabbarPage] save tabbars failed", error.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Maps texts to known items in input order, dropping unknown texts and duplicates, then appends
 * each fixed tab not yet present. Example: ["店铺","账套","店铺","x"] normalizes to
 * ["店铺","账本","店铺","x"], giving 店铺, 账本, then 发现, 消息, 我的.
 */
private fun buildTabList(tabTexts: List<String>): List<TabbarItem> {
    val result = mutableListOf<TabbarItem>()
    val normalizedTabTexts = tabTexts.map(::normalizeTabText)
    normalizedTabTexts.forEach { text ->
        val item = allTabbars.firstOrNull { it.text == text }
        if (item != null && result.none { it.text == item.text }) {
            result += item
        }
    }
    // Fixed tabs are always present, appended when missing
    fixedTabTexts.forEach { text ->
        val item = allTabbars.firstOrNull { it.text == text }
        if (item != null && result.none { it.text == item.text }) {
            result += item
        }
    }
    return result
}

/**
 * Removes the fixed tabs by text, leaving only the ones a user may reorder.
 */
fun List<TabbarItem>.filterSortable(): List<TabbarItem> = filter { it.text !in fixedTabTexts }

/**
 * Compares by text only, so two lists holding equal texts in the same positions count as the same
 * order.
 */
fun List<TabbarItem>.hasSameOrder(other: List<TabbarItem>): Boolean = size == other.size && indices.all { index -> this[index].text == other[index].text }

/**
 * Remove-then-insert shifts the items in between; e.g. [A,B,C] with from 0 and to 2 becomes
 * [B,C,A]. Equal or out-of-range indices do nothing.
 */
private fun MutableList<TabbarItem>.move(from: Int, to: Int) {
    if (from == to || from !in indices || to !in indices) return
    val item = removeAt(from)
    add(to, item)
}

/**
 * A no-op move returns the receiver itself, so callers get a new list only when the order actually
 * changes.
 */
fun List<TabbarItem>.moved(from: Int, to: Int): List<TabbarItem> {
    if (from == to || from !in indices || to !in indices) return this
    return toMutableList().apply { move(from, to) }
}

/**
 * Display-only renaming; normalizeTabText maps it back so lookups in allTabbars always match.
 */
private fun previewTabText(text: String): String = if (text == "账本" && bookManagerService.showBookset) "账套" else text

private fun normalizeTabText(text: String): String = if (text == "账套") "账本" else text

/**
 * Reads a JSON array of tab names, trimming and normalizing each and skipping blanks and repeats;
 * e.g. ["账套"," 店铺 ","账本"] gives [账本, 店铺]. Blank or malformed input returns an empty list, which
 * makes the caller fall back.
 */
private fun parseSavedTabTexts(saved: String): List<String> {
    if (saved.isBlank()) return emptyList()
    return try {
        val jsonArray = JSONArray(saved)
        buildList {
            for (index in 0 until jsonArray.length()) {
                val text = normalizeTabText(jsonArray.optString(index).trim())
                if (text.isNotBlank() && text !in this) {
                    add(text)
                }
            }
        }
    } catch (error: Exception) {
        logger.error("[TabbarPage] parse saved tabbar failed", error.message)
        emptyList()
    }
}

/**
 * "code" wins; "status" is only the fallback. Example: {"code":"abc","status":200} gives 200
 * because the unparsable code falls back to status.
 */
private fun responseCode(map: Map<String, Any?>): Int = map.asInt("code", map.asInt("status"))

/**
 * A blank "msg" falls through to "message", then to the caller's default.
 */
private fun responseMessage(map: Map<String, Any?>, defaultValue: String): String = map.asText("msg").ifBlank { map.asText("message", defaultValue) }

/**
 * Numbers and booleans are stringified; null, a missing key or any other type returns the default.
 */
private fun Map<String, Any?>.asText(key: String, defaultValue: String = ""): String {
    return when (val value = this[key]) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated by toInt, so 200.9 gives 200; strings must parse as whole integers or the
 * default is used.
 */
private fun Map<String, Any?>.asInt(key: String, defaultValue: Int = 0): Int {
    return when (val value = this[key]) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private val logger = Logger("TabbarPage")
/**
 * SupervisorJob keeps one failed save from cancelling later ones, and Main.immediate keeps the
 * loading and toast calls on the main thread.
 */
private val tabbarSaveScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
/**
 * These three tabs are always appended by buildTabList and excluded by filterSortable.
 */
private val fixedTabTexts = listOf("发现", "消息", "我的")
private val defaultTabTexts = listOf("账本", "店铺", "发现", "消息", "我的")

/**
 * Used both for each row's height in dp and, converted to pixels, for the drag math, so row size
 * and drag spacing stay in step.
 */
private const val ROW_HEIGHT_DP = 62f

/**
 * The only tabs that can exist; any saved text that matches none of these entries is dropped by
 * buildTabList.
 */
private val allTabbars = listOf(
    TabbarItem(0, "账本", R.drawable.tabbar_book, R.drawable.tabbar_book_dark, R.drawable.tabbar_book_active),
    TabbarItem(1, "店铺", R.drawable.tabbar_minishop, R.drawable.tabbar_minishop_dark, R.drawable.tabbar_minishop_active),
    TabbarItem(2, "发现", R.drawable.tabbar_discover, R.drawable.tabbar_discover_dark, R.drawable.tabbar_discover_active),
    TabbarItem(3, "消息", R.drawable.tabbar_msg, R.drawable.tabbar_msg_dark, R.drawable.tabbar_msg_active),
    TabbarItem(4, "我的", R.drawable.tabbar_ucenter, R.drawable.tabbar_ucenter_dark, R.drawable.tabbar_ucenter_active),
)
