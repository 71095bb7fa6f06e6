/*
 * Renders a customer filter screen and returns the chosen filter through a sticky event keyed by a
 * callback id. Route params are unwrapped (flat, or nested under param or data) and parsed
 * leniently from maps, JSON objects, JSON arrays, strings or numbers. They seed the title,
 * callback id, book id, whether linked books show, and earlier selections. Type and level options
 * come from fixed lists, while customer sources and linked books are loaded on the IO dispatcher
 * with local or route fallbacks. Each tap replaces a section's list with one item's selection
 * flipped, and confirming collects the selections into a payload, calls onBack, then fires the
 * event.
 */
package cn.valrorio.book.pages.book.common.customer_filter

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.getBookItemsService
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.constants.ItemsData
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 客户筛选页：确定后通过粘性事件回传筛选结果。
 *
 * @param params 跳转入参，常用字段 `callbackId`
 * @param onBack 返回回调
 */
@Composable
fun CustomerFilter(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) = BookCommonCustomerFilterCustomerFilterPage(params, modifier, onBack)

/**
 * Same screen under another entry name; like the wrappers below, it only forwards params, modifier
 * and onBack to BookCommonCustomerFilterCustomerFilterPage.
 */
@Composable
fun CustomerFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) = BookCommonCustomerFilterCustomerFilterPage(params, modifier, onBack)

@Composable
fun CommonCustomerFilterPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) = BookCommonCustomerFilterCustomerFilterPage(params, modifier, onBack)

@Composable
fun CommonCustomerFilterCustomerFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) = BookCommonCustomerFilterCustomerFilterPage(params, modifier, onBack)

/**
 * All screen state lives in remembered state; the four option lists start empty and are filled
 * only by the LaunchedEffect, so the first frame shows just the nav bar, the bottom spacer and the
 * footer.
 */
@Composable
fun BookCommonCustomerFilterCustomerFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    val logger = remember { Logger("CustomerFilter") }
    // rememberUpdatedState keeps the latest onBack, so the nav bar, commitResult and the confirm
    // clicks call the current callback even after recomposition with a new lambda.
    val safeOnBack = rememberUpdatedState(onBack)
    val listState = rememberLazyListState()

    var title by remember { mutableStateOf("筛选") }
    // Stays empty unless the route supplies callbackId or event; while it is blank, confirming
    // only closes the screen and fires no result.
    var callbackId by remember { mutableStateOf("") }
    // Book whose customer sources and links are loaded; 0 or below means none, so sources use the
    // local defaults and the linked-book section stays empty.
    var linkedBookId by remember { mutableStateOf(0L) }
    var showBookFilter by remember { mutableStateOf(false) }

    var types by remember { mutableStateOf(emptyList<CustomerFilterOption>()) }
    var levels by remember { mutableStateOf(emptyList<CustomerFilterOption>()) }
    var customerSources by remember { mutableStateOf(emptyList<CustomerFilterOption>()) }
    var books by remember { mutableStateOf(emptyList<CustomerFilterOption>()) }

    // onBack runs first and the sticky event is fired afterwards, so the result is posted once the
    // back callback has returned.
    fun commitResult(sticky: Map<String, Any?>) {
        safeOnBack.value.invoke()
        if (callbackId.isNotBlank()) EventUtil.fireSticky(callbackId, sticky)
    }

    // Reads the lists passed in rather than the state, so onSure snapshots the state at click
    // time. A linked book needs both selected and a positive bookId; a selected book with bookId 0
    // is left out of the payload.
    fun buildPayload(
        types: List<CustomerFilterOption>,
        levels: List<CustomerFilterOption>,
        customerSources: List<CustomerFilterOption>,
        books: List<CustomerFilterOption>
    ): CustomerFilterPayload = CustomerFilterPayload(
        types.selectedNames(),
        levels.selectedNames(),
        customerSources.selectedNames(),
        books.filter { it.selected && it.bookId > 0L }.map { CustomerFilterLink(it.bookId, it.name) }
    )

    // Hides the keyboard before building the payload and leaving the screen.
    fun onSure() {
        Uni.hideKeyboard()
        val sticky = buildPayload(
            types = types,
            levels = levels,
            customerSources = customerSources,
            books = books
        ).toRouteMap()
        commitResult(sticky)
    }

    fun toggle(
        list: List<CustomerFilterOption>,
        index: Int,
        onUpdate: (List<CustomerFilterOption>) -> Unit
    ) {
        // An index outside the list is ignored and onUpdate is not called. Toggling index 1 of [A
        // off, B off] yields a new list [A off, B on], and assigning it to state triggers
        // recomposition.
        if (index !in list.indices) return
        onUpdate(list.mapIndexed { i, item -> if (i == index) item.copy(selected = !item.selected) else item })
    }

    // Reruns whenever params changes, reparsing everything and overwriting any selections made on
    // screen; it ends by scrolling the list back to the top.
    LaunchedEffect(params) {
        val route = params.unwrapCustomerFilterRouteParams()

        // A missing or blank title, such as "  ", falls back to 筛选.
        title = route.asString("title", "筛选").trim().ifBlank { "筛选" }
        // callbackId takes priority; event is read only when callbackId is blank, and the chosen
        // value is trimmed afterwards.
        callbackId = route.asString("callbackId").ifBlank { route.asString("event") }.trim()
        linkedBookId = route.asLong("bookId", 0L)
        // bookId from the route wins; only a missing or non-positive value falls back to
        // customerFilterBookId(), run on the IO dispatcher because it may block.
        if (linkedBookId <= 0L) linkedBookId = withContext(Dispatchers.IO) { customerFilterBookId() }
        // Linked books are shown only when showLinks parses as true; missing or unrecognised
        // values count as false.
        showBookFilter = route.asBoolean("showLinks", false)

        // Restored selections: plain names for the three text sections, and bookId/name pairs for
        // the linked books.
        val restoredTypes = route.asStringList("types")
        val restoredLevels = route.asStringList("levels")
        val restoredCustomerSources = route.asStringList("customerSources")
        val restoredTargetBooks = route.asLinkList("links")

        // Type and level choices are fixed, so restored names not in these lists are dropped;
        // types ["买车客户", "x"] preselects only the first option.
        types = listOf("买车客户", "卖车客户").toFilterOptions(restoredTypes)
        levels = listOf("1星客户", "2星客户", "3星客户", "4星客户", "5星客户").toFilterOptions(restoredLevels)
        // Sources are loaded and awaited before books, one after the other.
        customerSources = loadCustomerSourceOptions(linkedBookId, restoredCustomerSources, logger)
        books = if (showBookFilter) loadBookOptions(linkedBookId, restoredTargetBooks, logger) else emptyList()
        listState.scrollToItem(0)
    }

    Column(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // The nav bar's right-hand text and the footer button both run onSure, so either path
        // posts the same payload.
        NavBar(title = title, onBackClick = safeOnBack.value, rightButton = {
            Text(
                text = "确定",
                modifier = Modifier.padding(end = 15.dp).clickable { onSure() },
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )
        })

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().background(colorResource(R.color.color_F0F0F0)),
            state = listState
        ) {
            // Sections appear in this order, linked books first; a section with no options renders
            // nothing, not even its title.
            sectionRows("总览账本已同步的账本", books, books.isNotEmpty(), hasBookIcon = true) { i -> toggle(books, i) { books = it } }
            sectionRows("客户类别", types, types.isNotEmpty(), hasBookIcon = false) { i -> toggle(types, i) { types = it } }
            sectionRows("客户级别", levels, levels.isNotEmpty(), hasBookIcon = false) { i -> toggle(levels, i) { levels = it } }
            sectionRows("客户来源", customerSources, customerSources.isNotEmpty(), hasBookIcon = false) { i -> toggle(customerSources, i) { customerSources = it } }
            item(key = "bottom-space") { Spacer(modifier = Modifier.height(12.dp)) }
        }

        CustomerFilterFooter(onClick = { onSure() })
    }
}

/**
 * Adds a title item and then one row per option. Row keys combine title, bookId, name, selected
 * state and index, so sections that share an option name still get distinct keys, and toggling a
 * row gives it a new key.
 */
private fun LazyListScope.sectionRows(
    title: String,
    sectionItems: List<CustomerFilterOption>,
    visible: Boolean,
    hasBookIcon: Boolean,
    onClick: (Int) -> Unit
) {
    // A hidden section contributes no items at all.
    if (!visible) return

    item(key = "section-$title") { CustomerFilterSectionTitle(title) }
    items(
        count = sectionItems.size,
        key = { index ->
            val item = sectionItems[index]
            "$title-${item.bookId}-${item.name}-${item.selected}-$index"
        }
    ) { index -> CustomerFilterRow(sectionItems[index], hasBookIcon) { onClick(index) } }
}

@Composable
private fun CustomerFilterSectionTitle(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_F0F0F0))
            .padding(start = 15.dp, top = 8.dp, end = 0.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

/**
 * A selected row shows its name in color_C40000 with toggle_check, and an unselected one uses
 * color_454545 with toggle_bg; the whole 52dp row is clickable.
 */
@Composable
private fun CustomerFilterRow(
    option: CustomerFilterOption,
    hasBookIcon: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().height(52.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { onClick() }
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f).padding(start = 15.dp, end = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The book icon is drawn only for the linked-books section.
                if (hasBookIcon) {
                    Image(
                        painter = painterResource(R.drawable.book),
                        contentDescription = null,
                        modifier = Modifier.padding(end = 6.dp).size(25.dp)
                    )
                }
                Text(
                    text = option.name,
                    modifier = Modifier.weight(1f),
                    color = colorResource(if (option.selected) R.color.color_C40000 else R.color.color_454545),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Image(
                painter = painterResource(if (option.selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier.padding(end = 25.dp).size(20.dp)
            )
        }
        DividerLine(colorResource(R.color.color_DCDCDC))
    }
}

@Composable
private fun CustomerFilterFooter(onClick: () -> Unit) {
    // The navigation bar inset is added to both the footer height and the inner row's bottom
    // padding, so the 54dp content area sits above the bar; a 24dp inset makes the footer 78dp
    // tall, with 6dp top padding and the 42dp button inside.
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Column(
        modifier = Modifier.fillMaxWidth().height(54.dp + navBottom)
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        DividerLine(colorResource(R.color.color_DCDCDC))
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = navBottom),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().height(42.dp).clip(RoundedCornerShape(21.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable { onClick() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "确定",
                    color = colorResource(R.color.color_save_text),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
private fun DividerLine(color: Color) {
    // A 0.5dp full-width line.
    Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(color))
}

/**
 * Builds source names in priority order: service items for the book, else the local ItemsData
 * defaults, then any restored selections not yet present, so a previously chosen source still
 * shows and stays selected even if it is no longer offered. Names are trimmed and duplicates
 * dropped at every step.
 */
private suspend fun loadCustomerSourceOptions(
    bookId: Long,
    selected: List<String>,
    logger: Logger
): List<CustomerFilterOption> {
    val names = ArrayList<String>()
    if (bookId > 0L) {
        try {
            // Runs on IO and only for a positive bookId; any Exception is logged with its message
            // and treated as no data, so the local defaults apply.
            val list = withContext(Dispatchers.IO) { getBookItemsService().getCustomerSourceItems(bookId) }
            list.forEach { item ->
                val name = item.displayName.trim()
                if (name.isNotBlank() && name !in names) names.add(name)
            }
        } catch (error: Exception) {
            logger.error("[CustomerFilter] getCustomerSourceItems failed", error.message.orEmpty())
        }
    }

    // 接口无数据时回退到本地默认来源
    if (names.isEmpty()) {
        ItemsData.customerSourceItems.forEach { item ->
            val name = item.itemName.trim()
            if (name.isNotBlank() && name !in names) names.add(name)
        }
    }
    // If the service yields [A, B] and selected is [B, C], names becomes [A, B, C] and
    // toFilterOptions marks B and C as selected.
    selected.forEach { item ->
        val name = item.trim()
        if (name.isNotBlank() && name !in names) names.add(name)
    }
    return names.toFilterOptions(selected)
}

/**
 * Returns nothing without a positive bookId. Otherwise it lists books from getBookLinks, marks
 * those whose id was restored, and then appends restored links missing from the service result as
 * selected.
 */
private suspend fun loadBookOptions(
    bookId: Long,
    selectedLinks: List<CustomerFilterLink>,
    logger: Logger
): List<CustomerFilterOption> {
    if (bookId <= 0L) return emptyList()

    val selectedIds = selectedLinks.map { it.bookId }.toSet()
    return try {
        val linked = withContext(Dispatchers.IO) { getBookService().getBookLinks(bookId) }
        val options = ArrayList<CustomerFilterOption>()

        linked.forEach { item ->
            val linkedBookId = item.bookId
            val linkedName = item.bookName.trim()
            // Linked entries with a non-positive id or a blank name are skipped.
            if (linkedBookId > 0L && linkedName.isNotBlank()) {
                options.add(CustomerFilterOption(linkedName, linkedBookId in selectedIds, linkedBookId))
            }
        }

        selectedLinks.forEach { item ->
            if (item.bookId > 0L && item.name.isNotBlank() && options.none { it.bookId == item.bookId }) {
                options.add(CustomerFilterOption(item.name, true, item.bookId))
            }
        }

        // distinctBy keeps the first option per bookId, so a service entry wins over any later
        // entry with the same id.
        options.distinctBy { it.bookId }
    } catch (error: Exception) {
        // On failure only the restored links are shown, all selected, so earlier choices survive a
        // failed load.
        logger.error("[CustomerFilter] getBookLinks failed", error.message.orEmpty())
        selectedLinks.map { CustomerFilterOption(it.name, true, it.bookId) }
    }
}

/**
 * Trims and drops blank names on both sides before comparing, keeping the first of any duplicates;
 * [" A ", "A", ""] with selected ["A "] gives one option A, marked selected.
 */
private fun List<String>.toFilterOptions(selected: List<String>): List<CustomerFilterOption> {
    val selectedSet = selected.map { it.trim() }.filter { it.isNotBlank() }.toSet()
    return map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .map { CustomerFilterOption(it, it in selectedSet) }
}

/**
 * Keeps the list's order, so the payload follows the display order, not the tap order.
 */
private fun List<CustomerFilterOption>.selectedNames(): List<String> =
    filter { it.selected }.map { it.name }

/**
 * Accepts a list of maps, JSON objects or a JSON array string, and uses bookName when name is
 * absent or null. Entries with bookId <= 0 or a blank name are dropped; {bookId: "12", bookName:
 * "X"} becomes link 12/X.
 */
private fun Any?.asLinkList(): List<CustomerFilterLink> = asRecordList().mapNotNull { item ->
    val bookId = item.asLong("bookId", 0L)
    val name = item.asString("name", item.asString("bookName")).trim()
    if (bookId > 0L && name.isNotBlank()) CustomerFilterLink(bookId, name) else null
}

// 入参可能直接平铺，也可能嵌套在 param 或 data 中
private fun Map<String, Any?>.unwrapCustomerFilterRouteParams(): Map<String, Any?> {
    // param and data may each be a map, a JSONObject or a JSON object string. The top level is
    // checked first, then param, then data: {param: {callbackId: "e1"}} resolves to the inner map,
    // while {title: "x", param: {...}} keeps the top level.
    val nestedParam = get("param").asMap()
    val nestedData = get("data").asMap()
    return when {
        hasCustomerFilterRouteKeys() -> this
        nestedParam?.hasCustomerFilterRouteKeys() == true -> nestedParam
        nestedData?.hasCustomerFilterRouteKeys() == true -> nestedData
        else -> this
    }
}

/**
 * True if any one of the nine route keys is present, even when its value is null.
 */
private fun Map<String, Any?>.hasCustomerFilterRouteKeys(): Boolean =
    containsKey("types") || containsKey("levels") ||
        containsKey("customerSources") || containsKey("links") ||
        containsKey("callbackId") || containsKey("event") ||
        containsKey("bookId") || containsKey("showLinks") ||
        containsKey("title")

/**
 * Map keys are converted with toString; a string is parsed as a JSON object and yields null if
 * parsing fails.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    if (this is Map<*, *>) return entries.associate { it.key.toString() to it.value }
    if (this is JSONObject) return toMap()
    if (this is String) return runCatching { JSONObject(this).toMap() }.getOrNull()
    return null
}

/**
 * Copies entries in keys() order; nested JSON values are kept as they are and converted later by
 * asMap or asRecordList when read.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = opt(key)
    }
    return map
}

/**
 * Elements that do not convert to a map are dropped, and a string that is not a JSON array yields
 * an empty list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is String -> {
            val text = trim()
            if (text.isBlank()) emptyList()
            else runCatching { JSONArray(text).toListValue().mapNotNull { item -> item.asMap() } }.getOrDefault(emptyList())
        }

        else -> emptyList()
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    val list = ArrayList<Any?>()
    for (i in 0 until length()) {
        list.add(opt(i))
    }
    return list
}

/**
 * A string is first tried as a JSON array and otherwise split on commas; "A, B,," is not a JSON
 * array, so it yields [A, B]. Elements are kept only if they are strings, numbers or booleans that
 * are non-blank after trimming.
 */
private fun Any?.asStringList(): List<String> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> mapNotNull { item -> item.asString()?.trim()?.takeIf { it.isNotBlank() } }
        is Array<*> -> mapNotNull { item -> item.asString()?.trim()?.takeIf { it.isNotBlank() } }
        is JSONArray -> toListValue().mapNotNull { item -> item.asString()?.trim()?.takeIf { it.isNotBlank() } }
        is String -> {
            val text = trim()
            if (text.isBlank()) emptyList()
            else runCatching {
                JSONArray(text).toListValue().mapNotNull { item -> item.asString()?.trim()?.takeIf { it.isNotBlank() } }
            }.getOrElse { text.split(",").map { it.trim() }.filter { it.isNotBlank() } }
        }

        else -> emptyList()
    }
}

/**
 * Numbers and booleans are stringified, while maps, lists and other types yield the default rather
 * than their toString.
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Strings parse as Long, else as Double truncated toward zero, so "12.9" gives 12; true is 1 and
 * false is 0.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * Numbers go through toInt first, so 0.5 counts as false. Strings are compared after trimming and
 * lowercasing, and unrecognised ones give the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase()) {
        "1", "y", "yes", "true", "\u662f" -> true
        "0", "n", "no", "false", "\u5426" -> false
        else -> defaultValue
    }

    else -> defaultValue
}

/**
 * Keyed lookups: a missing key and a null value are treated alike and yield the default or an
 * empty list.
 */
private fun Map<String, Any?>.asString(key: String, defaultValue: String = ""): String = get(key).asString(defaultValue)
private fun Map<String, Any?>.asStringList(key: String): List<String> = get(key).asStringList()
private fun Map<String, Any?>.asLinkList(key: String): List<CustomerFilterLink> = get(key).asLinkList()
private fun Map<String, Any?>.asLong(key: String, defaultValue: Long = 0L): Long = get(key).asLong(defaultValue)
private fun Map<String, Any?>.asBoolean(key: String, defaultValue: Boolean = false): Boolean = get(key).asBoolean(defaultValue)
