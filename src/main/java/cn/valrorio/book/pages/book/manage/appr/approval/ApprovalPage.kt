/*
 * Shows a book's approval flows, grouped under three type tabs, and opens a chosen flow or a new
 * one in the create page. The page starts from the route: the book, the tab index and any flows
 * passed in. It fetches the list from apprflow/getFlows only when the route has no flows. After
 * that it refetches whenever the create page fires the flow-changed event. The flows live in one
 * state list, and each tab shows the flows whose type equals that tab's type. Conversion helpers
 * at the end turn route maps, server maps and org.json objects into the page's records.
 */
package cn.valrorio.book.pages.book.manage.appr.approval

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Opened both for a new flow and for an existing one; the page tells them apart by its isAdd
 * parameter.
 */
private const val CREATE_ROUTE = "pages/book/manage/appr/create/create"
/**
 * This name is passed to the create page as flowChangedEvent, and the listener below subscribes to
 * the same name, so both sides share this one string.
 */
private const val FLOW_CHANGED_EVENT = "book_manage_appr_approval.flow_changed"

// Flow types: car bills (cost/sale approvals), daily bills, stock in/out (shenpi's second tab opens index 2).
private val ApprovalTabs = listOf(ApprovalTabItem("车辆记账", 0), ApprovalTabItem("日常记账", 1), ApprovalTabItem("出入库", 2))

/**
 * 审批设置: the book's approval flows by type (route: flows, book, index). A flow opens in the create page, where it
 * is edited, switched off or deleted; that page fires [FLOW_CHANGED_EVENT] and the list reloads (apprflow/getFlows).
 */
@Composable
fun BookManageApprApprovalPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Rename and reload coroutines run in this scope, so they are cancelled when the page leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Recomputed only when params changes. The states below read it only on their first
    // composition.
    val initial = remember(params) { toApprovalInitialState(params) }
    // Keeps the tab in range. For example, index 5 becomes 2 and -1 becomes 0.
    val tabIndex = remember { mutableIntStateOf(initial.index.coerceIn(0, ApprovalTabs.lastIndex)) }
    // Zero here means neither the book nor the route supplied an id. The first effect treats that
    // as an error.
    val bookId = remember { mutableLongStateOf(initial.bookId) }
    val flows = remember { mutableStateOf(initial.flows) }
    // Holds the id of the flow being renamed, so the rename coroutine reads the flow chosen in
    // onRename.
    val currentFlowId = remember { mutableLongStateOf(0L) }
    val redColor = colorResource(R.color.color_C40000)
    // The tab's type decides which flows are listed and which type a new flow is created with.
    val type = ApprovalTabs[tabIndex.intValue].type

    // Replaces the whole list on a 200 code and otherwise shows the server's message. A
    // cancellation is rethrown so it is not reported as a fetch failure.
    suspend fun reload() {
        runCatching {
            // The user and book ids are read when the call runs, not when the page was built.
            httpManager.post<Map<String, Any?>>("apprflow/getFlows", mapOf("userId" to getUserId(), "bookId" to bookId.longValue))
        }.onSuccess { response ->
            if (responseCode(response) == 200) setFlows(flows, toFlowList(response["data"]))
            else Uni.showFailToast(responseMessage(response, "获取审批流程失败"))
        }.onFailure { e ->
            if (e is CancellationException) throw e
            // Any other thrown error only shows a toast. The current list is kept.
            Uni.showFailToast("获取审批流程失败")
        }
    }

    // Runs once per entry into composition.
    LaunchedEffect(Unit) {
        // A page without a book id shows an error and goes back without fetching.
        if (bookId.longValue <= 0L) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        // A list passed in by the route is shown as is, with no request.
        if (params["flows"] == null) reload()
    }

    // Every firing of the event starts a fresh reload in the page scope.
    DisposableEffect(Unit) {
        // The subscription handle returned by on is wrapped as this effect's dispose result, so
        // the listener goes away with the page.
        FlowChangedListenerRemover(EventUtil.on(FLOW_CHANGED_EVENT) { scope.launch { reload() } })
    }

    // A rename is sent only on confirm, with a non-blank trimmed name that differs from the
    // current one.
    fun onRename(flow: ApprovalFlowSetting) {
        currentFlowId.longValue = flow.id
        // The dialog is prefilled with the current name and limited to 20 characters.
        Uni.showModal(title = "修改审批流程名称", content = flow.name, editable = true, placeholderText = "请输入名称", maxLength = 20) { result ->
            val name = result.content.trim()
            if (!result.confirm || name.isBlank() || name == flow.name) return@showModal
            scope.launch { renameFlow(name, bookId, currentFlowId, flows) }
        }
    }

    // A null flow opens the create page in add mode. Otherwise the flow's raw data goes along as
    // setting.
    fun onOpen(flowType: Int, flow: ApprovalFlowSetting?) {
        onNavigate(
            CREATE_ROUTE,
            mapOf(
                "isAdd" to (flow == null),
                "type" to flowType,
                "bookId" to bookId.longValue,
                "setting" to flow?.let { rawFlow(params, it.id) },
                "flowChangedEvent" to FLOW_CHANGED_EVENT
            )
        )
    }

    // Tab bar on top, the filtered flow list in the middle, and the new-flow button pinned below.
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "审批设置", onBackClick = onBack)
        Row(modifier = Modifier.fillMaxWidth().height(44.dp).background(colorResource(R.color.color_FFFFFF))) {
            // Each tab takes an equal share of the width. Tapping one only changes the index, and
            // the list below recomputes from it.
            ApprovalTabs.forEachIndexed { index, tab ->
                Box(
                    modifier = Modifier.weight(1f).height(44.dp).clickable { tabIndex.intValue = index },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = tab.label,
                        color = if (index == tabIndex.intValue) redColor else colorResource(R.color.color_333333),
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = if (index == tabIndex.intValue) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
        // For example, with flows of types [0, 2, 0] and the first tab selected, two cards are
        // shown.
        val items = getFlows(flows).filter { it.type == type }
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The empty message is an extra row. The items call below then adds nothing because
            // its count is zero.
            if (items.isEmpty()) item(content = `ComposableSingletons$ApprovalKt`.emptyFlowItem)
            // Rows are keyed by flow id, so a card keeps its identity when the list is reloaded.
            items(
                count = items.size,
                key = ItemKeyWrapper({ (it as ApprovalFlowSetting).id }, items),
                contentType = ItemContentTypeWrapper(NullContentType(), items)
            ) { index ->
                FlowItemContent(items, type, redColor, ::onRename, ::onOpen).invoke(this, index)
            }
            // Trailing space so the last card is not hidden behind the button.
            item(content = `ComposableSingletons$ApprovalKt`.bottomSpacer)
        }
        // Creates a flow of the type of the tab being shown.
        Box(
            modifier = Modifier
                .padding(15.dp)
                .fillMaxWidth()
                .height(45.dp)
                .background(redColor, RoundedCornerShape(22.5.dp))
                .clickable { onOpen(type, null) },
            contentAlignment = Alignment.Center
        ) {
            Text("新建审批流程", color = colorResource(R.color.color_FFFFFF), fontSize = displayService.getFontSize(16f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun EmptyFlowView() {
    // Shown in the list when the current tab has no flows.
    Text(
        text = "暂无审批流程",
        color = colorResource(R.color.color_8B8B8B),
        fontSize = displayService.getFontSize(14f).sp,
        modifier = Modifier.fillMaxWidth().padding(top = 80.dp),
        textAlign = androidx.compose.ui.text.style.TextAlign.Center
    )
}

/**
 * Tapping the card opens the flow. Tapping its name opens the rename dialog instead.
 */
@Composable
internal fun FlowCard(
    item: ApprovalFlowSetting,
    type: Int,
    redColor: Color,
    onRename: (ApprovalFlowSetting) -> Unit,
    onOpen: (Int, ApprovalFlowSetting) -> Unit,
) {
    // Counts only approval levels that have people. The copies level is left out. For example,
    // people on level1 and lastLevel give "审批2级".
    val levels = listOf(item.level1, item.level2, item.level3, item.level4, item.level5, item.lastLevel).filter { it.persons.isNotEmpty() }
    Column(
        modifier = Modifier
            .padding(start = 15.dp, top = 10.dp, end = 15.dp)
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(8.dp))
            .clickable { onOpen(type, item) }
            .padding(15.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = item.name,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { onRename(item) }
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = if (item.enable) "已启用" else "已关闭",
                color = if (item.enable) redColor else colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(13f).sp
            )
        }
        // The starter count is the length of the starter list.
        Text(
            text = "发起人${item.starter.size}人  审批${levels.size}级",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(13f).sp,
            modifier = Modifier.padding(top = 5.dp)
        )
    }
}

internal fun getUserId(): Long = userService.runtimeUserId

internal fun getBookId(bookId: MutableLongState): Long = bookId.longValue

internal fun getCurrentFlowId(currentFlowId: MutableLongState): Long = currentFlowId.longValue

internal fun getFlows(flows: MutableState<List<ApprovalFlowSetting>>): List<ApprovalFlowSetting> = flows.value

internal fun setFlows(flows: MutableState<List<ApprovalFlowSetting>>, value: List<ApprovalFlowSetting>) {
    flows.value = value
}

/**
 * A missing or non-numeric code gives 0, which every caller treats as a failure. A code of 200.0
 * counts as 200.
 */
internal fun responseCode(map: Map<String, Any?>): Int = (map["code"] as? Number)?.toInt() ?: 0

/**
 * A missing or blank msg falls back to the given text.
 */
internal fun responseMessage(map: Map<String, Any?>, fallback: String): String = map["msg"]?.toString()?.ifBlank { null } ?: fallback

/**
 * The book may come as a Book model or as a map. Anything else leaves it empty.
 */
private fun toApprovalInitialState(params: Map<String, Any?>): ApprovalInitialState {
    val book = when (val value = params["book"]) {
        is Book -> mapOf("bookId" to value.bookId, "bookName" to value.bookName, "bookRole" to value.bookRole)
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
        else -> emptyMap()
    }
    // The book's own id wins over a top-level bookId. If neither is a number, the result is 0.
    val bookId = (book["bookId"] as? Number)?.toLong() ?: (params["bookId"] as? Number)?.toLong() ?: 0L
    return ApprovalInitialState(
        index = (params["index"] as? Number)?.toInt() ?: 0,
        bookId = bookId,
        book = book,
        flows = toFlowList(params["flows"])
    )
}

// The route's own map of a flow when it came in with the route, else the fields the create page reads.
private fun rawFlow(params: Map<String, Any?>, id: Long): Any? =
    (params["flows"] as? List<*>)?.firstOrNull { (it as? Map<*, *>)?.get("id").let { v -> (v as? Number)?.toLong() == id } }
        ?: mapOf("id" to id)

/**
 * Non-list input gives an empty list. Entries that are not maps or JSON objects are dropped.
 */
private fun toFlowList(value: Any?): List<ApprovalFlowSetting> = toList(value).mapNotNull { toRecord(it)?.let(::toFlowSetting) }

/**
 * Fields with a missing or wrongly typed value fall back to 0, an empty string or an empty list.
 * enable and check are true only when the value is exactly true.
 */
private fun toFlowSetting(row: Map<String, Any?>): ApprovalFlowSetting {
    fun level(key: String): ApprovalFlowLevel {
        // A level that is absent or not a map becomes an empty default level.
        val source = toRecord(row[key]) ?: return ApprovalFlowLevel()
        return ApprovalFlowLevel(source["name"]?.toString().orEmpty(), source["check"] == true, toPersons(source["persons"]))
    }
    return ApprovalFlowSetting(
        id = (row["id"] as? Number)?.toLong() ?: 0L,
        name = row["name"]?.toString().orEmpty(),
        enable = row["enable"] == true,
        type = (row["type"] as? Number)?.toInt() ?: 0,
        members = (row["members"] as? Number)?.toInt() ?: 0,
        starter = toPersons(row["starter"]),
        level1 = level("level1"), level2 = level("level2"), level3 = level("level3"), level4 = level("level4"),
        level5 = level("level5"), lastLevel = level("lastLevel"), copies = level("copies")
    )
}

/**
 * A person without a numeric userId keeps 0 as its id.
 */
private fun toPersons(value: Any?): List<ApprovalFlowPerson> = toList(value).mapNotNull { item ->
    toRecord(item)?.let {
        ApprovalFlowPerson((it["userId"] as? Number)?.toLong() ?: 0L, it["name"]?.toString().orEmpty(), it["portrait"]?.toString().orEmpty())
    }
}

/**
 * JSONArray entries are read with opt, so each position yields its value or null.
 */
private fun toList(value: Any?): List<Any?> = when (value) {
    is List<*> -> value
    is JSONArray -> (0 until value.length()).map { value.opt(it) }
    else -> emptyList()
}

/**
 * Keys are turned into strings, so maps with non-string keys still produce records.
 */
private fun toRecord(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
    is JSONObject -> value.keys().asSequence().associateWith { value.opt(it) }
    else -> null
}
