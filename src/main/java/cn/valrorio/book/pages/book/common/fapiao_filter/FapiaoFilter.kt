/*
 * Shows a full-screen filter page built with Compose: it reads loosely typed route arguments,
 * works out a book id, loads two lists of selectable options, lets the user toggle them, and on
 * confirm fires an event with the selection before closing. Four public composables forward
 * unchanged to BookCommonFapiaoFilterFapiaoFilterPage, which holds every piece of screen state in
 * remembered mutable states. A LaunchedEffect fills that state once per params value, the toggle
 * functions replace whole lists, and the footer click reads the lists. The private converters at
 * the end turn maps, JSONObject values, JSON text and plain lists into strings, longs and
 * string-keyed maps.
 */
package cn.valrorio.book.pages.book.common.fapiao_filter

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Held at top level so the select-all button receives the same set instance on every
 * recomposition.
 */
private val fapiaoFilterSelectAllTightSides = setOf(PressSide.Left)

/**
 * Passes all three arguments unchanged to BookCommonFapiaoFilterFapiaoFilterPage, as do the three
 * composables below it, so each of these names renders the same page.
 */
@Composable
fun FapiaoFilter(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonFapiaoFilterFapiaoFilterPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun FapiaoFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonFapiaoFilterFapiaoFilterPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun CommonFapiaoFilterPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonFapiaoFilterFapiaoFilterPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun CommonFapiaoFilterFapiaoFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonFapiaoFilterFapiaoFilterPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun BookCommonFapiaoFilterFapiaoFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    // The page's shared state lives here. The launched effect fills it, the toggle functions
    // replace it, and the footer click reads it.
    val logger = remember { Logger("FapiaoFilter") }
    val scope = rememberCoroutineScope()
    // Wrapping onBack lets the delayed coroutine in the footer call whichever lambda the caller
    // passed most recently, not the one captured when the click happened.
    val latestOnBack = rememberUpdatedState(onBack)
    var title by remember { mutableStateOf("筛选") }
    // An empty or blank id means confirming only closes the page and fires no event.
    var callbackId by remember { mutableStateOf("") }
    // Zero or below means no book was found. Both loaders then return empty lists, so the page
    // shows no rows.
    var bookId by remember { mutableStateOf(0L) }
    var isOverview by remember { mutableStateOf(false) }
    var filters by remember { mutableStateOf<List<FapiaoFilterOption>>(emptyList()) }
    var books by remember { mutableStateOf<List<FapiaoFilterBookOption>>(emptyList()) }

    // Keyed on params, so the block runs again only when the argument map changes by equality. A
    // rerun rebuilds both lists from the services and drops any toggles the user made.
    LaunchedEffect(params) {
        val routeParams = unwrapFapiaoFilterRouteParams(params)
        // Fallback source for bookId, filters and links when the unwrapped map does not carry them
        // itself.
        val nested = routeParams["param"].asMap().orEmpty()
        // The default covers a missing or non-scalar title, and ifBlank covers one that is present
        // but blank. For example, "  " becomes the default title.
        title = routeParams["title"].asString("筛选").trim().ifBlank { "筛选" }
        // "event" wins whenever it is a non-blank scalar. "callbackId" is read only when "event"
        // is missing, blank or not a scalar, and the chosen value is trimmed afterwards.
        callbackId = routeParams["event"].asString().ifBlank { routeParams["callbackId"].asString() }.trim()
        // A top-level id counts only when it is positive. For example, "12.7" gives 12 through
        // asLong's double fallback, while "0" falls through to the nested value.
        bookId = routeParams["bookId"].asLong().takeIf { it > 0L }
            ?: nested["bookId"].asLong()
        // Each fallback runs only while no positive id has been found. A failing call counts as
        // zero, so the next source is tried.
        if (bookId <= 0L) {
            bookId = withContext(Dispatchers.IO) {
                runCatching { bookService.getCurrentBookId() }
                    .getOrDefault(0L)
            }
        }
        if (bookId <= 0L) {
            bookId = withContext(Dispatchers.IO) {
                runCatching { currentBookId() }
                    .getOrDefault(0L)
            }
        }
        // containsKey is used rather than a null check, so a top-level "filters" key that holds
        // null still shadows the nested one. asStringList then turns that null into an empty list.
        val routeFilters = if (routeParams.containsKey("filters")) {
            routeParams["filters"]
        } else {
            nested["filters"]
        }
        val routeLinks = if (routeParams.containsKey("links")) routeParams["links"] else nested["links"]
        // Decided apart from bookId. A failing call counts as false, which hides the book section.
        isOverview = withContext(Dispatchers.IO) {
            runCatching { isBookOverview() }
                .getOrDefault(false)
        }
        // Route values only seed the selected flags. The options themselves always come from the
        // services.
        filters = loadFapiaoFilterOptions(bookId, routeFilters.asStringList(), logger)
        books = if (isOverview) {
            loadFapiaoBookOptions(bookId, routeLinks.asLinkList(), logger)
        } else {
            emptyList()
        }
    }

    // Indices outside the list are ignored. Assigning a new list with one copied item is what
    // triggers recomposition.
    fun toggleFilter(index: Int) {
        if (index !in filters.indices) return
        filters = filters.mapIndexed { i, item ->
            if (i == index) item.copy(selected = !item.selected) else item
        }
    }

    fun toggleBook(index: Int) {
        if (index !in books.indices) return
        books = books.mapIndexed { i, item ->
            if (i == index) item.copy(selected = !item.selected) else item
        }
    }

    // Used by the select-all button for both sections at once.
    fun toggleAll() {
        // True when any item in either list is unselected, so the first press selects everything
        // and a press on a fully selected page clears everything. An empty list counts as all
        // selected, so with both lists empty nextAll is false and nothing changes.
        val nextAll = !books.all { it.selected } || !filters.all { it.selected }
        filters = filters.map { it.copy(selected = nextAll) }
        books = books.map { it.copy(selected = nextAll) }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = title,
            onBackClick = latestOnBack.value,
            rightButton = {
                FapiaoFilterSelectAllButton(onClick = { toggleAll() })
            }
        )
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // The books section comes first. Rows map one to one from books, so the index handed
            // back matches the index toggleBook expects.
            fapiaoSectionRows(
                title = "总览账本已同步的账本",
                rows = books.map { it.toRowOption() },
                visible = books.isNotEmpty(),
                hasBookIcon = true
            ) { toggleBook(it) }
            fapiaoSectionRows(
                title = "类型",
                rows = filters.map { it.toRowOption() },
                visible = filters.isNotEmpty(),
                hasBookIcon = false
            ) { toggleFilter(it) }
            item("bottom-space") {
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
        // The selection is read when the button is pressed, before the delayed coroutine starts.
        // Toggles made during the pauses therefore do not change what is sent. Filters are sent as
        // names, and books as whole option objects.
        FapiaoFilterFooter(
            onClick = {
                val selectedFilters = filters.filter { it.selected }.map { it.name }
                val selectedBooks = books.filter { it.selected }
                val payload = FapiaoFilterPayload(
                    filters = selectedFilters,
                    links = selectedBooks
                ).toRouteMap()
                // Deliver the result to the caller first, then close the page.
                scope.launch {
                    // The short pause lets the press feedback show before the result is sent; the
                    // second pause gives the caller time to take it before the page closes.
                    // Closing leaves the composition and cancels this scope, so nothing after
                    // onBack would run.
                    delay(100)
                    // With no callback id the page still closes after the pauses.
                    if (callbackId.isNotBlank()) {
                        EventUtil.fire(callbackId, payload)
                    }
                    delay(80)
                    latestOnBack.value()
                }
            }
        )
    }
}

@Composable
private fun FapiaoFilterSelectAllButton(onClick: () -> Unit) {
    // The row is fixed at 44dp and uses the shared press effect, anchored on the right with a
    // tight left side.
    Row(
        modifier = Modifier
            .height(44.dp)
            .pressEffectClickable(
                position = PressPosition.Right,
                tightSides = fapiaoFilterSelectAllTightSides,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Text(
            text = "全选",
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp,
            maxLines = 1
        )
    }
}

/**
 * Adds one header item and one item per row to the lazy list. Keys start with the section title,
 * so the two sections never collide; the two titles used here differ. Because selected and the
 * index are part of each row key, toggling a row gives it a new key and the lazy list treats it as
 * a different item.
 */
private fun LazyListScope.fapiaoSectionRows(
    title: String,
    rows: List<FapiaoFilterRowOption>,
    visible: Boolean,
    hasBookIcon: Boolean,
    onClick: (Int) -> Unit
) {
    // A hidden section adds nothing, not even its header.
    if (!visible) return
    item("section-$title") {
        FapiaoFilterSectionTitle(text = title)
    }
    items(
        count = rows.size,
        key = { "$title-${rows[it].key}-${rows[it].selected}-$it" }
    ) { index ->
        val option = rows[index]
        FapiaoFilterRow(
            option = option,
            hasBookIcon = hasBookIcon,
            onClick = { onClick(index) }
        )
    }
}

@Composable
private fun FapiaoFilterSectionTitle(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(start = 15.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_C40000),
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}

/**
 * hasBookIcon switches the start padding between 15dp and 25dp and adds the book image. The
 * selected flag drives the text color, the font weight and the check image on the right.
 */
@Composable
private fun FapiaoFilterRow(
    option: FapiaoFilterRowOption,
    hasBookIcon: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // Takes all height left after the divider, so the 46dp row stays 46dp overall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = if (hasBookIcon) 15.dp else 25.dp, end = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                if (hasBookIcon) {
                    Image(
                        painter = painterResource(R.drawable.book),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 5.dp)
                            .size(25.dp)
                    )
                }
                Text(
                    text = option.name,
                    modifier = Modifier.weight(1f),
                    color = colorResource(if (option.selected) R.color.color_C40000 else R.color.color_454545),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = if (option.selected) FontWeight.Bold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Image(
                painter = painterResource(
                    if (option.selected) R.drawable.toggle_check else R.drawable.toggle_bg
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 25.dp)
                    .size(20.dp)
            )
        }
        DividerLine(colorResource(R.color.color_DCDCDC))
    }
}

@Composable
private fun FapiaoFilterFooter(
    onClick: () -> Unit
) {
    // The bottom inset is zero when there is no navigation bar, and then fixed values stand in for
    // it.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // For example, a 34dp inset gives an 88dp footer with 34dp bottom padding, while no inset
    // gives 74dp with 10dp padding. Either way the 0.5dp divider, 6dp top padding and 42dp button
    // fit inside.
    val footerHeight = 54.dp + if (bottomInset > 0.dp) bottomInset else 20.dp
    val bottomPadding = if (bottomInset > 0.dp) bottomInset else 10.dp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(footerHeight)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        DividerLine(colorResource(R.color.color_DCDCDC))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = bottomPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // A 21dp corner radius on a 42dp-high button makes its ends fully round. clip comes
            // before clickable, so the press ripple is clipped to that shape too.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable(onClick = onClick),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Text(
                    text = "确定",
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * A half-dp bar that serves as the separator under each row and above the footer.
 */
@Composable
private fun DividerLine(color: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(color)
    )
}

/**
 * Books are keyed by id, so two books with the same name still get distinct row keys.
 */
private fun FapiaoFilterBookOption.toRowOption(): FapiaoFilterRowOption {
    return FapiaoFilterRowOption(
        key = bookId.toString(),
        name = name,
        selected = selected
    )
}

/**
 * Filters are keyed by name. This is unique because loadFapiaoFilterOptions drops repeated names.
 */
private fun FapiaoFilterOption.toRowOption(): FapiaoFilterRowOption {
    return FapiaoFilterRowOption(
        key = name,
        name = name,
        selected = selected
    )
}

/**
 * Returns an empty list when there is no book or the service call throws; the failure is logged.
 * For example, route values ["A ", "", "B"] become the set {A, B}, and service names ["A", "A", "
 * C "] give [A selected, C unselected].
 */
private suspend fun loadFapiaoFilterOptions(
    bookId: Long,
    selectedFilters: List<String>,
    logger: Logger
): List<FapiaoFilterOption> {
    // No service call is made without a positive book id.
    if (bookId <= 0L) return emptyList()
    val selected = selectedFilters.map { it.trim() }.filter { it.isNotBlank() }.toSet()
    return try {
        withContext(Dispatchers.IO) { bookItemsService.getKaipiaoItems(bookId) }
            .mapNotNull { item ->
                val name = item.displayName.trim()
                if (name.isBlank()) null else FapiaoFilterOption(name = name, selected = selected.contains(name))
            }
            .distinctBy { it.name }
    } catch (error: Exception) {
        logger.error("[FapiaoFilter] getKaipiaoItems failed", error.message.orEmpty())
        emptyList()
    }
}

/**
 * Follows the same pattern as the filter loader but matches on ids. Route names are ignored, and a
 * route link whose id the service does not return is dropped.
 */
private suspend fun loadFapiaoBookOptions(
    bookId: Long,
    selectedLinks: List<FapiaoFilterBookOption>,
    logger: Logger
): List<FapiaoFilterBookOption> {
    if (bookId <= 0L) return emptyList()
    val selectedIds = selectedLinks.map { it.bookId }.toSet()
    return try {
        withContext(Dispatchers.IO) { bookService.getBookLinks(bookId) }
            .mapNotNull { item ->
                val linkedBookId = item.bookId
                val name = item.bookName.trim()
                // Links with a non-positive id or a blank name are skipped before the duplicate
                // check, which keeps the first entry for each id.
                if (linkedBookId <= 0L || name.isBlank()) {
                    null
                } else {
                    FapiaoFilterBookOption(
                        bookId = linkedBookId,
                        name = name,
                        selected = selectedIds.contains(linkedBookId)
                    )
                }
            }
            .distinctBy { it.bookId }
    } catch (error: Exception) {
        logger.error("[FapiaoFilter] getBookLinks failed", error.message.orEmpty())
        emptyList()
    }
}

// Route arguments may arrive wrapped in a "param" or "data" object.
private fun unwrapFapiaoFilterRouteParams(params: Map<String, Any?>): Map<String, Any?> {
    // Parsed with asMap, so each wrapper may be a map, a JSONObject or JSON object text.
    val param = params["param"].asMap()
    val data = params["data"].asMap()
    return when {
        // The top-level map is used as soon as it has any known key, so a wrapper is unwrapped
        // only when the outer map has none. "param" itself is not a known key, so a route that
        // holds only a "param" object is read from that object.
        hasFapiaoFilterRouteKeys(params) -> params
        // "param" is checked before "data", so when both carry known keys the "param" object is
        // used.
        param != null && hasFapiaoFilterRouteKeys(param) -> param
        data != null && hasFapiaoFilterRouteKeys(data) -> data
        else -> params
    }
}

/**
 * Neither "param" nor "data" is in this set, so a map holding only wrappers counts as having no
 * known keys.
 */
private fun hasFapiaoFilterRouteKeys(params: Map<String, Any?>): Boolean {
    return params.containsKey("filters") ||
        params.containsKey("links") ||
        params.containsKey("callbackId") ||
        params.containsKey("event") ||
        params.containsKey("bookId") ||
        params.containsKey("title")
}

/**
 * Accepts the same shapes as asRecordList. Entries need a positive id and a non-blank name. For
 * example, {"bookId": "7", "bookName": "X"} becomes book 7 named X, and a second entry for book 7
 * is dropped.
 */
private fun Any?.asLinkList(): List<FapiaoFilterBookOption> {
    return asRecordList().mapNotNull { map ->
        val id = map["bookId"].asLong()
        // "bookName" is used only when "name" is missing or not a scalar. A blank "name" string is
        // kept as is, trimmed to blank, and the entry is dropped even if "bookName" is set.
        val name = map["name"].asString(map["bookName"].asString()).trim()
        if (id <= 0L || name.isBlank()) null else FapiaoFilterBookOption(bookId = id, name = name)
    }.distinctBy { it.bookId }
}

/**
 * Blank entries are always dropped, and non-scalar elements become empty strings and are dropped
 * too.
 */
private fun Any?.asStringList(): List<String> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> mapNotNull { it.asString().trim().takeIf(String::isNotBlank) }
        is Array<*> -> mapNotNull { it.asString().trim().takeIf(String::isNotBlank) }
        is JSONArray -> toListValue().mapNotNull { it.asString().trim().takeIf(String::isNotBlank) }
        is String -> {
            val text = trim()
            if (text.isBlank()) return emptyList()
            // Text is tried as a JSON array first and split on commas only if that parse fails.
            // For example, "[\"x\"]" gives ["x"] and "a, b,,c" gives ["a", "b", "c"].
            runCatching {
                JSONArray(text).toListValue().mapNotNull { it.asString().trim().takeIf(String::isNotBlank) }
            }.getOrNull() ?: text.split(",").map(String::trim).filter(String::isNotBlank)
        }
        else -> emptyList()
    }
}

/**
 * Keys are turned into strings. Nested values stay in whatever form they arrived, so the other
 * converters also accept JSONObject and JSONArray. Text that is not a JSON object gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * opt keeps JSON null as JSONObject.NULL rather than Kotlin null, which is why every converter
 * here checks for that sentinel.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val out = mutableMapOf<String, Any?>()
    keys().forEach { key ->
        out[key] = opt(key)
    }
    return out
}

/**
 * Elements that are not maps are dropped. Unlike asStringList, text that is not a JSON array gives
 * an empty list, with no comma fallback.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is String -> {
            val text = trim()
            if (text.isBlank()) return emptyList()
            runCatching {
                JSONArray(text).toListValue().mapNotNull { it.asMap() }
            }.getOrDefault(emptyList())
        }
        else -> emptyList()
    }
}

/**
 * Copies the elements in index order, with JSON null kept as JSONObject.NULL for the converters to
 * handle.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val items = mutableListOf<Any?>()
    for (i in 0 until length()) {
        items.add(opt(i))
    }
    return items
}

/**
 * Numbers use their own toString, so a Double 12.0 gives "12.0". Maps, lists and other objects
 * give the default value.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated toward zero, and text tries a long parse, then a double parse, so "12.9"
 * gives 12 and "abc" gives the default. A double beyond Long range saturates at Long's bounds, and
 * true gives 1.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}
