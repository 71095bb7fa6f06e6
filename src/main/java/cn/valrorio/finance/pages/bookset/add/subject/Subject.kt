/*
 * Shows a picker of accounting subjects for the current book set and returns the chosen one to the
 * caller. On start it resolves the book set's rule to pick the tab layout, then fetches subjects
 * over HTTP on the IO dispatcher and keeps them in Compose state. Per tab, enabled subjects are
 * reduced to leaves carrying a dash-joined ancestor name, then filtered by the search keyword
 * inside each pager page. The selected tab index and the pager page are kept in step: tab clicks
 * and search submit scroll the pager, and pager swipes write the page back. The loosely typed
 * helpers at the end coerce response and JSON values into ints, strings, lists and maps with
 * fallbacks instead of throwing.
 */
package cn.valrorio.finance.pages.bookset.add.subject

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.getDbManager
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun AddSubjectPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}) {
    // The value from params is sent back unchanged in the selection event; it falls back to -1
    // when missing or not numeric, though a Boolean becomes 1 or 0 and "3.9" becomes 3.
    val index = remember(params) { params["index"].asInt(-1) }
    val logger = remember { Logger("AddSubject") }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyword = remember(params) { mutableStateOf(params["keyword"].asString()) }
    // Starts with the six-tab layout for rule 0 until the real rule is loaded, so the pager has
    // pages on the first frame.
    val tabs = remember { mutableStateOf(buildSubjectTabs(0)) }
    val subjects = remember { mutableStateOf<List<SubjectItem>>(emptyList()) }
    val currentTabIndex = remember { mutableIntStateOf(0) }
    // The page count lambda reads the tabs state, so the pager follows a switch between the
    // six-tab and seven-tab layouts.
    val pagerState = rememberPagerState(pageCount = { tabs.value.size })
    // 预建 type→叶子科目列表 Map，仅在科目或分类变化时重新计算
    val subjectsByType = remember(subjects.value, tabs.value) {
        val list = subjects.value
        tabs.value.associate { tab ->
            tab.type to run {
                // Type 6 is the synthetic all tab and keeps every enabled subject; disabled
                // subjects are dropped before the leaf walk, so a parent whose children are all
                // disabled is listed as a leaf, while full names still use the unfiltered list.
                val filtered = list.filter { it.status && (tab.type == 6 || it.type == tab.type) }
                toLeafSubjects(filtered, list)
            }
        }
    }

    // Blank codes are ignored; the event is fired before onBack so the payload is posted before
    // this page leaves.
    fun chooseSubject(subject: SubjectItem) {
        if (subject.code.isBlank()) return
        EventUtil.fireSticky(
            "voucher.subject",
            mapOf(
                "code" to subject.code,
                "fullName" to subject.fullName,
                "acIds" to subject.acIds,
                "acIgnore" to subject.acIgnore,
                "index" to index
            )
        )
        onBack()
    }

    // The rule is resolved even when the ids are invalid, so the tabs are rebuilt before the early
    // return that clears the subject list and skips the request.
    LaunchedEffect(params) {
        val bookSetId = getBooksetManagerService().getCurrentBsId()
        val uid = getUserService().getRuntimeUserId()
        val rule = withContext(Dispatchers.IO) { resolveBooksetRule(bookSetId, uid) }
        tabs.value = buildSubjectTabs(rule)
        if (uid <= 0L || bookSetId <= 0L) {
            subjects.value = emptyList()
            return@LaunchedEffect
        }

        try {
            // Paired with hideLoading in finally, which runs on success, on every caught error and
            // on cancellation.
            Uni.showLoading()
            subjects.value = withContext(Dispatchers.IO) { fetchSubjects(uid, bookSetId) }
        } catch (e: SubjectPageException) {
            Uni.showToast(e.message.orEmpty().ifBlank { "获取科目失败" })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("[AddSubject] get subjects failed", e.message.orEmpty())
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
        }
    }

    // When the layout shrinks from seven to six tabs while the last tab is selected, index 6 is
    // out of range and is reset to the first tab along with the pager.
    LaunchedEffect(tabs.value.size) {
        if (currentTabIndex.intValue >= tabs.value.size) {
            currentTabIndex.intValue = 0
            pagerState.scrollToPage(0)
        }
    }

    // 同步 pager 滑动后 currentTabIndex（单向：pager → tabIndex）
    LaunchedEffect(pagerState.currentPage) {
        // Tab clicks set the index before scrolling, so after such a scroll the values already
        // match and nothing is written.
        if (pagerState.currentPage != currentTabIndex.intValue) {
            currentTabIndex.intValue = pagerState.currentPage
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        NavBar(title = "选择科目", onBackClick = onBack)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(colorResource(id = R.color.color_FFFFFF))
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Filtering happens live on every text change inside the pager pages; submit only
            // jumps to the first (all) tab so results cover every type.
            SearchInputBar(
                modifier = Modifier.fillMaxWidth(),
                placeholder = "科目名称/科目编码/科目拼音首字母",
                text = keyword.value,
                inputBarBackgroundColor = colorResource(id = R.color.color_F0F0F0),
                onTextChange = { keyword.value = it },
                onTextSubmit = {
                    currentTabIndex.intValue = 0
                    scope.launch { pagerState.scrollToPage(0) }
                }
            )
        }

        // A click updates the index at once and then jumps the pager without animation.
        SubjectTabs(
            tabs = tabs.value,
            currentTabIndex = currentTabIndex.intValue,
            focusManager = focusManager,
            onTabClick = {
                currentTabIndex.intValue = it
                scope.launch { pagerState.scrollToPage(it) }
            }
        )

        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_F0F0F0))
        ) { pageIndex ->
            val tab = tabs.value.getOrNull(pageIndex) ?: return@HorizontalPager
            val leafOptions = subjectsByType[tab.type] ?: emptyList()
            // The keyword filter runs on each recomposition of the page, on top of the memoized
            // per-type leaf list.
            val source = filterByKeyword(leafOptions, keyword.value)
            SubjectList(
                subjects = source,
                onSubjectClick = ::chooseSubject
            )
        }
    }
}

/**
 * Each tab tracks its own pressed state for a custom background with the default indication turned
 * off; a click clears focus from the search bar before switching.
 */
@Composable
private fun SubjectTabs(
    tabs: List<SubjectTabItem>,
    currentTabIndex: Int,
    focusManager: FocusManager,
    onTabClick: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(43.dp)
                .background(colorResource(id = R.color.color_FFFFFF)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            items(tabs.size) { index ->
                val item = tabs[index]
                // Selection is compared by position, so currentTabIndex must index the same tabs
                // list the pager pages use.
                val isSelected = currentTabIndex == index
                val interactionSource = remember { MutableInteractionSource() }
                val isPressed = interactionSource.collectIsPressedAsState().value
                Column(
                    modifier = Modifier
                        .height(43.dp)
                        .background(
                            if (isPressed) colorResource(id = R.color.color_pressed)
                            else Color.Transparent
                        )
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = {
                                focusManager.clearFocus()
                                onTabClick(index)
                            }
                        )
                        .padding(horizontal = 7.5.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = item.name,
                        color = if (isSelected) colorResource(id = R.color.color_000000)
                        else colorResource(id = R.color.color_606060),
                        fontSize = getDisplayService().getFontSize(15f).sp
                    )
                    // The underline bar stays in place when unselected but turns transparent,
                    // keeping every tab the same height; the 999.dp radius gives rounded ends.
                    Box(
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .width(32.5.dp)
                            .height(4.dp)
                            .background(
                                if (isSelected) colorResource(id = R.color.color_000000) else Color.Transparent,
                                RoundedCornerShape(999.dp)
                            )
                    )
                }
            }
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC)
        )
    }
}

/**
 * An empty list shows a placeholder and returns early without building the lazy list.
 */
@Composable
private fun SubjectList(
    subjects: List<SubjectItem>,
    onSubjectClick: (SubjectItem) -> Unit
) {
    if (subjects.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.color_F0F0F0))
                .padding(top = 125.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            Text(
                text = "暂无科目",
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(13f).sp
            )
        }
        return
    }
    // Subject codes are the item keys, and a lazy list rejects duplicate keys; toLeafSubjects
    // keeps only the first leaf per code, so its output meets this.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        // 以科目编码作为列表项 key
        items(subjects.size, key = { subjects[it].code }) { itemIndex ->
            val item = subjects[itemIndex]
            SubjectRow(item = item, onClick = { onSubjectClick(item) })
        }
        // A trailing spacer sized to the navigation bar inset keeps the last row from sitting
        // under the system bar.
        item {
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}

/**
 * The whole row is clickable with a custom pressed color; code and full name share one line and
 * are ellipsized when too long.
 */
@Composable
internal fun SubjectRow(item: SubjectItem, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState().value
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isPressed) colorResource(id = R.color.color_pressed)
                else colorResource(id = R.color.color_FFFFFF)
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "${item.code} ${item.fullName}",
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC)
        )
    }
}

/**
 * Rule 1 inserts type 5 between the liability and equity tabs, giving seven tabs; any other value,
 * including 0 from a failed lookup, gives six.
 */
private fun buildSubjectTabs(rule: Int): List<SubjectTabItem> {
    return if (rule == 1) {
        listOf(
            SubjectTabItem(6, "全部"),
            SubjectTabItem(0, "资产"),
            SubjectTabItem(1, "负债"),
            SubjectTabItem(5, "共同"),
            SubjectTabItem(2, "权益"),
            SubjectTabItem(3, "成本"),
            SubjectTabItem(4, "损益")
        )
    } else {
        listOf(
            SubjectTabItem(6, "全部"),
            SubjectTabItem(0, "资产"),
            SubjectTabItem(1, "负债"),
            SubjectTabItem(2, "权益"),
            SubjectTabItem(3, "成本"),
            SubjectTabItem(4, "损益")
        )
    }
}

/**
 * Runs on the IO dispatcher. The database fallback first looks for the book set owned by this
 * user, or any owner when uid is not positive, then any entity with that id; if none matches,
 * parseRule(null) yields 0.
 */
private suspend fun resolveBooksetRule(bookSetId: Long, uid: Long): Int {
    // 优先使用内存中已有的账本，仅在其 bsId 匹配且 rule 非 0 时采用
    val current = getBooksetManagerService().getBookset()
    if (current.bsId == bookSetId && current.rule != 0) return current.rule
    // 否则从数据库读取，优先匹配当前用户的账本
    val entities = getDbManager().listBooksetEntities()
    val fromDb = entities.firstOrNull {
        it.bsId == bookSetId && (uid <= 0L || it.userId == uid)
    } ?: entities.firstOrNull { it.bsId == bookSetId }
    return parseRule(fromDb?.jsonData)
}

/**
 * A non-200 code, read from "code" or else "status", throws SubjectPageException with the server's
 * msg or a default text; missing data or subjects give an empty list, and entries that are not
 * maps are skipped.
 */
private suspend fun fetchSubjects(uid: Long, bsId: Long): List<SubjectItem> {
    val httpManager = getHttpManager()
    val response = httpManager.post<Map<String, Any?>>(
        url = "finance/subject/get",
        data = mapOf("uid" to uid, "bsId" to bsId)
    )

    val code = response.responseCode()
    if (code != 200) {
        throw SubjectPageException(response["msg"].asString("获取科目失败"))
    }

    val data = response["data"].asMap()
    return data?.get("subjects").asRecordList().map { item -> toSubjectItem(item) }
}

/**
 * Missing fields fall back to 0, "", false and empty lists; fullName is not set here and is filled
 * in later by toLeafSubjects.
 */
private fun toSubjectItem(map: Map<String, Any?>): SubjectItem {
    return SubjectItem(
        id = map["id"].asLong(),
        code = map["code"].asString(),
        parent = map["parent"].asString(),
        type = map["type"].asInt(),
        name = map["name"].asString(),
        key = map["key"].asString(),
        status = map["status"].asBoolean(),
        acIds = map["acIds"].asStringList(),
        acIgnore = map["acIgnore"].asStringList()
    )
}

/**
 * Every node in byType is tried as a root; children are looked up by parent code within byType and
 * visited in code order. Nodes without children are added once, and expanded stops subtrees being
 * walked twice and breaks cycles. Example: [1001, 100101, 100102] with 1001 as parent of the other
 * two: 1001 expands to 100101 and 100102, both added; at the top level they are already visited,
 * so the result is [100101, 100102].
 */
private fun toLeafSubjects(
    byType: List<SubjectItem>,
    allSubjects: List<SubjectItem>
): List<SubjectItem> {
    val result = mutableListOf<SubjectItem>()
    val visited = mutableSetOf<String>()
    val expanded = mutableSetOf<String>()

    fun walk(nodes: List<SubjectItem>) {
        for (node in nodes) {
            val children = byType
                .filter { it.parent == node.code }
                .sortedBy { it.code }
            // Each node runs a full filter over byType, so the walk costs roughly the square of
            // the list size.
            if (children.isEmpty() && visited.add(node.code)) {
                result += node.copy(fullName = buildFullName(node, allSubjects))
            }
            if (expanded.add(node.code)) walk(children)
        }
    }

    walk(byType)
    return result
}

/**
 * Climbs parent codes through the full list, prefixing each ancestor's name; it stops at a blank
 * or unknown parent or a code seen before. Example: name 工商银行 whose parent 1002 is named 银行存款 with
 * no parent gives 银行存款-工商银行; blank names are dropped before joining.
 */
private fun buildFullName(
    item: SubjectItem,
    allSubjects: List<SubjectItem>
): String {
    val parts = mutableListOf(item.name)
    var parent = item.parent
    val visited = mutableSetOf(item.code)

    while (parent.isNotBlank() && visited.add(parent)) {
        val upper = allSubjects.firstOrNull { it.code == parent } ?: break
        parts.add(0, upper.name)
        parent = upper.parent
    }

    return parts.filter { it.isNotBlank() }.joinToString("-")
}

private fun filterByKeyword(
    subjects: List<SubjectItem>,
    keyword: String
): List<SubjectItem> {
    // Only surrounding whitespace is removed; a blank keyword returns the input list unchanged.
    val normalized = keyword.trim()
    if (normalized.isEmpty()) return subjects
    return subjects.filter { item -> matchesKeyword(item, normalized) }
}

/**
 * Case-sensitive substring match against any of four fields, so letter case in the keyword must
 * match the stored values; blank fields never match.
 */
private fun matchesKeyword(
    item: SubjectItem,
    keyword: String
): Boolean {
    return listOf(
        item.fullName,
        item.name,
        item.code,
        item.key
    ).any { value ->
        value.isNotBlank() && value.contains(keyword)
    }
}

/**
 * Blank text, invalid JSON and a missing rule all give 0; a string value such as "1" is still read
 * as 1 by asInt.
 */
private fun parseRule(json: String?): Int {
    val text = json.orEmpty().trim()
    if (text.isEmpty()) return 0
    return runCatching {
        JSONObject(text).opt("rule").asInt()
    }.getOrDefault(0)
}

/**
 * The "code" field wins; when it is missing or not numeric the "status" field is used, and with
 * neither the result is 0, which fetchSubjects treats as a failure.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * Nested objects and arrays are converted recursively, key order is kept, and JSONObject.NULL
 * becomes null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> =
    (0 until length()).map { opt(it).toJsonValue() }

private fun Any?.toJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> this.toMap()
        is JSONArray -> this.toListValue()
        else -> this
    }
}

/**
 * Map keys are turned into strings with toString, and a string is parsed as a JSON object;
 * anything else, or a string that fails to parse, gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (val value = this) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * A string is parsed as a JSON array; parse failures and unsupported types give an empty list
 * instead of throwing.
 */
private fun Any?.asListValue(): List<Any?> {
    return when (val value = this) {
        is List<*> -> value
        is Array<*> -> value.toList()
        is JSONArray -> value.toListValue()
        is String -> runCatching { JSONArray(value).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return this.asListValue().mapNotNull { it.asMap() }
}

/**
 * Blank strings also return the default, so "  " with default 获取科目失败 yields the default; numbers
 * use toString, so 1.0 stays "1.0", and maps or lists give the default.
 */
private fun Any?.asString(default: String = ""): String {
    return when (val value = this) {
        null, JSONObject.NULL -> default
        is String -> value.ifBlank { default }
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> default
    }
}

/**
 * A string that is not a JSON array is split on commas, so "a, b,,c" becomes [a, b, c]; a lone
 * number or boolean becomes a one-item list, and blank items are dropped.
 */
private fun Any?.asStringList(): List<String> {
    return when (val value = this) {
        is List<*> -> value.map { it.asString() }.filter { it.isNotBlank() }
        is Array<*> -> value.map { it.asString() }.filter { it.isNotBlank() }
        is JSONArray -> value.toListValue().map { it.asString() }.filter { item -> item.isNotBlank() }
        is String -> {
            val text = value.trim()
            if (text.isBlank()) emptyList()
            else runCatching {
                JSONArray(text).toListValue().map { item -> item.asString() }.filter { item -> item.isNotBlank() }
            }.getOrElse {
                text.split(",").map { item -> item.trim() }.filter { item -> item.isNotBlank() }
            }
        }
        is Number, is Boolean -> listOf(value.toString())
        else -> emptyList()
    }
}

/**
 * "12.7" fails toLongOrNull, parses as a double and truncates to 12; unparsable strings and other
 * types give the default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (val value = this) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

/**
 * Same rules as asLong; "3.9" gives 3, and Long numbers are narrowed through toInt.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (val value = this) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}

/**
 * Only "true" in any case or "1" counts as true for strings, and any non-zero number is true; a
 * missing status therefore reads false and the subject is filtered out.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (val value = this) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.trim().lowercase() == "true" || value.trim() == "1"
        else -> default
    }
}
