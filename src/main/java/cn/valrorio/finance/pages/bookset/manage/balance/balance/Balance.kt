/*
 * Renders the opening-balance screen for the current bookset: a nav bar, a search row with a
 * trial-balance button, a tab strip and a horizontal pager that shows one subject tree per tab.
 * BalancePage owns all state. On start it reads the bookset's rule from the local database to pick
 * five or six tabs, then posts to finance/subject/get, keeps enabled subjects that match the
 * keyword, nests them by parent code and groups the roots by type, so each page shows the tree for
 * its tab's type. The tab strip and the pager keep activeTabIndex and the pager page in step in
 * both directions. A "balance.compute" event reloads the subjects, and the trial-balance button
 * posts to finance/subject/handleView and then navigates to the calc page with the returned data.
 * The private helpers at the end coerce loosely typed JSON values into maps, lists, strings and
 * numbers, returning defaults instead of throwing.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.manage.balance.balance.components.tree.BalanceTreeNode
import cn.valrorio.finance.pages.bookset.manage.balance.balance.components.tree.BalanceTree

import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun BalancePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BalancePage") }
    val scope = rememberCoroutineScope()
    // Read once on first composition, so a later change of the runtime user is not seen here;
    // every request below is skipped while this is zero or negative.
    val userId = remember { userService.runtimeUserId }

    // Starts from the manager's current bookset but is rewritten by initialize and by each load,
    // which fall back to the manager whenever this holds zero or less.
    var bsId by remember { mutableStateOf(booksetManagerService.currentBsId) }
    var booksetRule by remember { mutableIntStateOf(0) }
    var tabs by remember { mutableStateOf(createDefaultTabs(0)) }
    var activeTabIndex by remember { mutableIntStateOf(0) }
    var keyword by remember { mutableStateOf("") }
    var subjectLists by remember { mutableStateOf<Map<Int, List<BalanceSubjectItem>>>(emptyMap()) }
    // The page count is read from tabs on each query, so swapping the tab list between five and
    // six entries resizes the pager without recreating its state.
    val pagerState = rememberPagerState(initialPage = 0) { tabs.size }

    // A type with no subjects, or any type before the first load finishes, yields an empty list
    // and so an empty page.
    fun getTabList(type: Int): List<BalanceSubjectItem> = subjectLists[type] ?: emptyList()

    // Resolves the bookset's rule from the local database on the IO dispatcher and rebuilds the
    // tabs from it. Rule and tabs are reset to the defaults first, so a bookset id of zero or
    // less, a missing entity or a failed read all leave the five default tabs.
    suspend fun loadBooksetRule() {
        val targetBsId = bsId.takeIf { it > 0L } ?: booksetManagerService.currentBsId
        bsId = targetBsId
        booksetRule = 0
        tabs = createDefaultTabs(0)
        if (targetBsId <= 0L) return
        try {
            val entities = withContext(Dispatchers.IO) { dbManager.listBooksetEntities() }
            // Prefer the current user's bookset, otherwise any bookset with the same id
            val entity = entities.firstOrNull { it.bsId == targetBsId && (userId <= 0L || it.userId == userId) }
                ?: entities.firstOrNull { it.bsId == targetBsId }
            // A null entity, meaning no row has that id, parses to rule 0.
            booksetRule = entity.parseBooksetRule()
            tabs = createDefaultTabs(booksetRule)
            // Keeps the selection in range when the tab count shrinks; for example, index 5 under
            // rule 1 becomes 4 after a switch to the five-tab rule.
            activeTabIndex = activeTabIndex.coerceIn(0, tabs.lastIndex.coerceAtLeast(0))
        } catch (e: Exception) {
            // Any database or parsing failure falls back to the five default tabs and selects the
            // first one.
            logger.error("[BalancePage] loadBooksetRule failed", e.message ?: e)
            booksetRule = 0
            tabs = createDefaultTabs(0)
            activeTabIndex = 0
        }
    }

    // Fetches the subject list for the bookset and replaces subjectLists as a whole. On a non-200
    // code or a failure, the previous lists stay and only a toast is shown.
    suspend fun loadSubjects() {
        val targetBsId = bsId.takeIf { it > 0L } ?: booksetManagerService.currentBsId
        bsId = targetBsId
        // Without a positive user id and bookset id, nothing is requested and the lists keep their
        // current content.
        if (userId <= 0L || targetBsId <= 0L) {
            return
        }
        try {
            Uni.showLoading()
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "finance/subject/get",
                    mapOf(
                        "uid" to userId,
                        "bsId" to targetBsId
                    )
                )
            }
            // Hidden before the code check so the spinner disappears on both the success and the
            // error branch; the catch blocks hide it when the post itself throws.
            Uni.hideLoading()
            if (response.responseCode() == 200) {
                val data = response["data"].asMap()
                // Entries that are not maps are dropped. Only subjects whose status coerces to
                // true are kept: true, 1, "1" or "true".
                val subjects = data?.get("subjects").asList().mapNotNull { it.asMap()?.toBalanceSubjectItem() }
                    .filter { it.status }
                // Filtering runs before nesting, so a match whose parent did not match has no
                // parent in the list and becomes a root itself. Only roots are grouped by type, so
                // children land on their root's page whatever their own type.
                subjectLists = subjects.filterByKeyword(keyword).toSubjectTree().groupBy { it.type }
            } else {
                Uni.showToast(response["msg"].asString("加载失败"))
            }
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[BalancePage] getList failed", e.message ?: e)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        }
    }

    // Runs the two loads in sequence in the caller's coroutine. bsId is reset from the manager so
    // that each run, including a re-run after params change, targets the current bookset rather
    // than a stored one.
    suspend fun initialize() {
        bsId = booksetManagerService.currentBsId
        loadBooksetRule()
        loadSubjects()
    }

    // Reloads from the server with the current keyword. The keyword is applied on the client to
    // the fetched list and is not sent in the request.
    fun onSearch() {
        scope.launch { loadSubjects() }
    }

    // Posts for the trial-balance data and, on code 200, opens the calc page. The bsId fallback is
    // computed here but not stored, unlike in the two loads.
    fun handleView() {
        val targetBsId = bsId.takeIf { it > 0L } ?: booksetManagerService.currentBsId
        if (userId <= 0L || targetBsId <= 0L) return
        scope.launch {
            try {
                Uni.showLoading()
                val response = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any?>>(
                        "finance/subject/handleView",
                        mapOf(
                            "uid" to userId,
                            "bsId" to targetBsId
                        )
                    )
                }
                Uni.hideLoading()
                if (response.responseCode() == 200) {
                    // The data value goes through toJsonValue, so JSONObject and JSONArray
                    // payloads reach the next page as plain maps and lists, and JSON null arrives
                    // as null.
                    onNavigate(
                        "pages/bookset/manage/balance/calc/calc",
                        mapOf("data" to response["data"].toJsonValue())
                    )
                } else {
                    Uni.showToast(response["msg"].asString("加载失败"))
                }
            } catch (e: CancellationException) {
                Uni.hideLoading()
                throw e
            } catch (e: Exception) {
                logger.error("[BalancePage] handleView failed", e.message ?: e)
                Uni.hideLoading()
                Uni.showToast("网络异常，请稍后再试")
            }
        }
    }

    // Tapping the active tab again does nothing. The index is set before the animation so the
    // highlight moves at once; the settledPage effect then finds the same value and leaves it
    // alone.
    fun onTabClick(index: Int) {
        if (index == activeTabIndex) return
        activeTabIndex = index
        scope.launch { pagerState.animateScrollToPage(index) }
    }

    // Holds the lambda from the latest composition, so the event handler below, which is
    // registered only once, always invokes the most recent loadSubjects.
    val latestLoadSubjects by rememberUpdatedState(newValue = suspend { loadSubjects() })

    // Runs once on entry and again whenever a params map that is not equal to the previous one is
    // passed; a running initialize is cancelled when that happens.
    LaunchedEffect(params) {
        initialize()
    }

    // Copies the settled page back into activeTabIndex after a swipe, which is what moves the tab
    // highlight when the user swipes.
    LaunchedEffect(pagerState.settledPage) {
        if (activeTabIndex != pagerState.settledPage) {
            activeTabIndex = pagerState.settledPage
        }
    }

    // Subscribes on entry and unsubscribes on dispose, so the reload handler does not outlive the
    // page.
    DisposableEffect(Unit) {
        val subscription = EventUtil.on("balance.compute") {
            scope.launch { latestLoadSubjects() }
        }
        onDispose {
            EventUtil.off(subscription)
        }
    }

    BalanceScreen(
        keyword = keyword,
        tabs = tabs,
        activeTabIndex = activeTabIndex,
        pagerStatePage = pagerState.currentPage,
        onBack = onBack,
        onKeywordChange = { keyword = it },
        onKeywordSubmit = ::onSearch,
        onTrialBalance = ::handleView,
        onTabClick = ::onTabClick
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_F0F0F0))
        ) { page ->
            val item = tabs.getOrNull(page) ?: return@HorizontalPager
            BalanceTabPage(list = getTabList(item.type), onNavigate = onNavigate)
        }
    }
}

/**
 * Stateless layout that receives everything as parameters. The pager slot is placed last in the
 * column so its weight(1f) takes the height left below the fixed-height rows.
 */
@Composable
private fun BalanceScreen(
    keyword: String,
    tabs: List<BalanceTabItem>,
    activeTabIndex: Int,
    pagerStatePage: Int,
    onBack: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onKeywordSubmit: () -> Unit,
    onTrialBalance: () -> Unit,
    onTabClick: (Int) -> Unit,
    pager: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "期初余额",
            onBackClick = onBack
        )
        SearchActionRow(
            keyword = keyword,
            onKeywordChange = onKeywordChange,
            onKeywordSubmit = onKeywordSubmit,
            onTrialBalance = onTrialBalance
        )
        BalanceTabs(
            tabs = tabs,
            activeTabIndex = activeTabIndex,
            pagerStatePage = pagerStatePage,
            onTabClick = onTabClick
        )
        pager()
    }
}

@Composable
private fun SearchActionRow(
    keyword: String,
    onKeywordChange: (String) -> Unit,
    onKeywordSubmit: () -> Unit,
    onTrialBalance: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SearchInputBar(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp),
            placeholder = "搜索",
            text = keyword,
            onTextChange = onKeywordChange,
            onTextSubmit = { onKeywordSubmit() }
        )
        TrialBalanceButton(onClick = onTrialBalance)
    }
}

@Composable
private fun TrialBalanceButton(onClick: () -> Unit) {
    // The same interaction source feeds both clickable and the pressed state. Because the default
    // indication is turned off, only the background colour shows the press.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Box(
        modifier = Modifier
            .padding(start = 10.dp, end = 5.dp)
            .width(70.dp)
            .height(30.dp)
            .clip(RoundedCornerShape(27.5.dp))
            .background(
                if (pressed) colorResource(id = R.color.color_pressed) else colorResource(id = R.color.color_C40000)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "试算平衡",
            color = colorResource(id = R.color.color_save_text),
            fontSize = displayService.getFontSize(12f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

@Composable
private fun BalanceTabs(
    tabs: List<BalanceTabItem>,
    activeTabIndex: Int,
    pagerStatePage: Int,
    onTabClick: (Int) -> Unit
) {
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(43.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Items are keyed by type, which is unique within each tab list, so a tab's composition
        // state stays with it when rule 1 inserts type 5 between types 1 and 2.
        itemsIndexed(tabs, key = { _, item -> item.type }) { index, item ->
            val selected = index == activeTabIndex
            Column(
                modifier = Modifier
                    .height(43.dp)
                    .padding(start = if (index == 0) 15.dp else 10.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // Passes the list position, not the type; the pager pages use the same
                        // positions.
                        onTabClick(index)
                    },
                verticalArrangement = Arrangement.Center
            ) {
                Box(
                    modifier = Modifier.wrapContentWidth().height(40.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = item.name,
                        color = if (selected) colorResource(id = R.color.color_C40000) else colorResource(id = R.color.color_2B2B2B),
                        fontSize = if (selected) displayService.getFontSize(15f).sp else displayService.getFontSize(14f).sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                    )
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(if (selected) colorResource(id = R.color.color_C40000) else Color.Transparent)
                )
            }
        }
    }
}

@Composable
private fun BalanceTabPage(
    list: List<BalanceSubjectItem>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The list is lazy only at the top level, because the entire tree is a single item.
        if (list.isNotEmpty()) {
            item {
                BalanceTree(
                    menuList = list.map { it.toBalanceTreeNode() },
                    onNavigate = onNavigate
                )
            }
        } else {
            item { Box(modifier = Modifier.height(0.dp)) }
        }
        item { Box(modifier = Modifier.height(0.dp)) }
    }
}

/**
 * List order is display order, and the second value is the subject type used to look up that tab's
 * list, so under rule 1 type 5 appears third. Any rule other than 1 gives the five-tab list, in
 * which type 5 subjects have no page.
 */
private fun createDefaultTabs(rule: Int): List<BalanceTabItem> {
    return if (rule == 1) listOf(
        BalanceTabItem("资产", 0),
        BalanceTabItem("负债", 1),
        BalanceTabItem("共同", 5),
        BalanceTabItem("权益", 2),
        BalanceTabItem("成本", 3),
        BalanceTabItem("损益", 4)
    ) else listOf(
        BalanceTabItem("资产", 0),
        BalanceTabItem("负债", 1),
        BalanceTabItem("权益", 2),
        BalanceTabItem("成本", 3),
        BalanceTabItem("损益", 4)
    )
}

/**
 * Reads the "rule" field from the entity's JSON text. A null entity, blank text, invalid JSON or a
 * missing field all give 0, while the string "1" or the number 1.0 gives 1.
 */
private fun BooksetEntity?.parseBooksetRule(): Int {
    val raw = this?.jsonData.orEmpty().trim()
    if (raw.isEmpty()) return 0
    return runCatching {
        JSONObject(raw).opt("rule").asInt()
    }.getOrDefault(0)
}

/**
 * Every field is coerced with a default, so a missing or mistyped key yields 0, an empty string or
 * false rather than an error. The three amounts go through normalizeAmount.
 */
private fun Map<String, Any?>.toBalanceSubjectItem(): BalanceSubjectItem {
    return BalanceSubjectItem(
        id = this["id"].asLong(),
        code = this["code"].asString(),
        parent = this["parent"].asString(),
        type = this["type"].asInt(),
        name = this["name"].asString(),
        key = this["key"].asString(),
        status = this["status"].asBoolean(),
        orien = this["orien"].asInt(),
        balance = this["balance"].normalizeAmount(),
        jie = this["jie"].normalizeAmount(),
        dai = this["dai"].normalizeAmount()
    )
}

private fun BalanceSubjectItem.toBalanceTreeNode(): BalanceTreeNode {
    return BalanceTreeNode(
        id = id,
        code = code,
        name = name,
        orien = orien,
        balance = balance,
        jie = jie,
        dai = dai,
        children = children.map { it.toBalanceTreeNode() }
    )
}

/**
 * A plain, case-sensitive substring match on name, code or key after trimming the keyword; a blank
 * keyword returns the same list.
 */
private fun List<BalanceSubjectItem>.filterByKeyword(keyword: String): List<BalanceSubjectItem> {
    val text = keyword.trim()
    if (text.isEmpty()) return this
    return filter { item ->
        item.name.contains(text) || item.code.contains(text) || item.key.contains(text)
    }
}

/**
 * Nests subjects by parent code. Each item is first copied with empty children. It is then placed
 * under its parent when the parent code is non-blank and present in the list, and otherwise kept
 * as a root; children keep input order. Example: 1001, then 100101 with parent 1001, then 2001
 * with absent parent 9999 give roots 1001 (holding 100101) and 2001.
 */
private fun List<BalanceSubjectItem>.toSubjectTree(): List<BalanceSubjectItem> {
    val base = map { it.copy(children = emptyList()) }
    val byCode = base.associateBy { it.code }
    val childMap = linkedMapOf<String, MutableList<BalanceSubjectItem>>()
    val roots = mutableListOf<BalanceSubjectItem>()
    base.forEach { item ->
        val parent = item.parent
        if (parent.isNotBlank() && byCode.containsKey(parent)) {
            childMap.getOrPut(parent) { mutableListOf() }.add(item)
        } else {
            roots.add(item)
        }
    }
    // Rebuilds each node with its children attached recursively, depth-first from the roots. When
    // two items share a code, both receive the children filed under that code.
    fun attachChildren(node: BalanceSubjectItem): BalanceSubjectItem {
        val children = childMap[node.code].orEmpty().map { attachChildren(it) }
        return node.copy(children = children)
    }
    return roots.map { attachChildren(it) }
}

/**
 * Formats amounts for display. Zero is passed through as the original value, so 0 or "0.00" stay
 * unchanged. Any other numeric value becomes a two-decimal string with a dot, so 12.5 or "12.5"
 * become "12.50". Non-numeric strings and booleans are returned as they are, and null, blank text
 * or other types become an empty string.
 */
private fun Any?.normalizeAmount(): Any {
    return when (this) {
        null, JSONObject.NULL -> ""
        is Number -> {
            val value = toDouble()
            if (value == 0.0) this else String.format(Locale.US, "%.2f", value)
        }
        is String -> {
            val text = trim()
            if (text.isEmpty()) "" else {
                val value = text.toDoubleOrNull()
                if (value == null || value == 0.0) this else String.format(Locale.US, "%.2f", value)
            }
        }
        is Boolean -> this
        else -> ""
    }
}

/**
 * Prefers the "code" field and falls back to "status" when code is absent or not numeric; with
 * neither, the result is 0 and callers treat the response as an error. For example, a map with
 * only status "200" yields 200.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

private const val ROUTE_BALANCE_CALC = "pages/bookset/manage/balance/calc/calc"

/**
 * Copies each entry and converts nested objects and arrays recursively; the linked map keeps the
 * order that keys() returns.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (i in 0 until length()) {
        result.add(opt(i).toJsonValue())
    }
    return result
}

/**
 * Recursively turns org.json values into plain Kotlin maps and lists, and JSON null into null; any
 * other value is returned unchanged.
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Accepts an existing map (keys stringified, values converted), a JSONObject, or JSON text. Text
 * that does not parse, and any other type, give null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value.toJsonValue() }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Converts collections element by element and parses JSON array text. Unparseable text and any
 * other type give an empty list, never null.
 */
private fun Any?.asList(): List<Any?> {
    return when (this) {
        is Collection<*> -> map { it.toJsonValue() }
        is JSONArray -> toListValue()
        is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Blank strings and JSON null fall back to the default, so a response with an empty msg shows the
 * caller's fallback text. Numbers and booleans use their toString.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> ifBlank { defaultValue }
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Decimal strings are truncated toward zero, so "12.9" gives 12. Booleans map to 1 or 0, and
 * anything unparseable maps to the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull()
            ?: toDoubleOrNull()?.toLong()
            ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong, applied to Int; a Number outside Int range is narrowed by toInt.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull()
            ?: toDoubleOrNull()?.toInt()
            ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Only numbers that truncate to 1, and the strings "1" or "true" in any case, count as true. So
 * 1.5 is true, while 2 or "yes" are false, and other types give the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() == 1
        is String -> this == "1" || equals("true", ignoreCase = true)
        else -> defaultValue
    }
}
