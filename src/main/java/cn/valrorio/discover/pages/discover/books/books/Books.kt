/*
 * A Compose screen that lists the current user's books from bookService and acts on the one the
 * user taps. When params change, readBooksPageState turns the loosely typed route params (maps,
 * JSONObject or JSON strings) into a BooksPageState, and buildBookList filters and orders the
 * books. A row tap goes through onItemClick. Depending on state.type, it opens the contacts route,
 * opens the bills route, or fires a sticky event and goes back through onBookSelected. The as*
 * helpers and JSON extensions at the end coerce param values into plain Kotlin strings, maps and
 * Long lists.
 */
package cn.valrorio.discover.pages.discover.books.books

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.BookService.BookServiceBookItem
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.R

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray
import org.json.JSONObject

/**
 * One of three public composables with the same signature, each forwarding its arguments unchanged
 * to BooksScreen, so any of these names opens the same screen.
 */
@Composable
fun DiscoverBooksBooksPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BooksScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun BooksPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BooksScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun Books(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BooksScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
private fun BooksScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // Tied to this composition, so a delayed onBack launched by onBookSelected is cancelled if the
    // screen leaves composition before the delay ends.
    val scope = rememberCoroutineScope()
    // Until the LaunchedEffect below runs, the screen renders from a default BooksPageState(), so
    // the first frame can show the empty view.
    val state = remember { mutableStateOf(BooksPageState()) }
    val pageBackground = colorResource(R.color.color_F0F0F0)
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val blackColor = colorResource(R.color.color_000000)
    val textColor = colorResource(R.color.color_333333)
    val grayTextColor = colorResource(R.color.color_A9A9A9)
    val borderColor = colorResource(R.color.color_DCDCDC)

    // Re-parses only when params changes by equality. bookService and userService are read once
    // per run, so later changes to the book list are not picked up until params changes.
    LaunchedEffect(params) {
        state.value = readBooksPageState(params)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        NavBar(
            title = "选择账本",
            navBackgroundColor = whiteColor,
            titleColor = blackColor,
            backIconColor = blackColor,
            onBackClick = onBack
        )

        // The list is empty after buildBookList's filters as well as when bookService has no
        // books, and the placeholder takes the remaining height through weight.
        if (state.value.channelList.isEmpty()) {
            BooksEmpty(
                textColor = grayTextColor,
                modifier = Modifier.fillMaxWidth().weight(1f)
            )
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(pageBackground)
            ) {
                // LazyColumn needs unique keys, so two books with the same bookId in the filtered
                // list would make it throw.
                items(
                    items = state.value.channelList,
                    key = { it.bookId }
                ) { item ->
                    BookRow(
                        item = item,
                        backgroundColor = whiteColor,
                        textColor = textColor,
                        secondaryTextColor = grayTextColor,
                        dividerColor = borderColor,
                        onClick = { onItemClick(onNavigate, state, scope, onBack, item) }
                    )
                }
                item {
                    Spacer(modifier = Modifier.height(20.dp))
                }
            }
        }
    }
}

/**
 * Routes by state.type. "contacts" opens the contacts page and passes excludeIds, and "book" hands
 * the choice back through onBookSelected. Any other value, blank included, opens the bills page,
 * where a blank type is sent as "img": type "" gives type "img", and type "pdf" stays "pdf".
 */
private fun onItemClick(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    state: MutableState<BooksPageState>,
    scope: CoroutineScope,
    onBack: () -> Unit,
    item: BookServiceBookItem
) {
    when (state.value.type) {
        "contacts" -> onNavigate(
            CONTACTS_ROUTE,
            mapOf(
                "bookId" to item.bookId,
                "excludeIds" to state.value.excludeIds,
                "scene" to state.value.scene.routeValue
            )
        )
        "book" -> onBookSelected(scope, onBack, state, item)
        else -> onNavigate(
            BILLS_ROUTE,
            mapOf(
                "bookId" to item.bookId,
                "type" to state.value.type.trim().ifBlank { "img" },
                "url" to state.value.url,
                "scene" to state.value.scene.routeValue
            )
        )
    }
}

/**
 * A 60 dp row that is clickable across its full width. The name has weight(1f), so a long name is
 * ellipsized before the role badge or the trailing icon is squeezed.
 */
@Composable
private fun BookRow(
    item: BookServiceBookItem,
    backgroundColor: Color,
    textColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .background(backgroundColor)
                .clickable(onClick = onClick)
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.bookName,
                    modifier = Modifier.weight(1f),
                    fontSize = displayService.getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold,
                    color = textColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                RoleBadge(
                    item = item,
                    secondaryTextColor = secondaryTextColor
                )
            }

            Icon(
                symbol = "\uEAC3",
                iconSize = 15f,
                iconColor = secondaryTextColor
            )
        }
        // Each row carries its own 0.5 dp divider, so the last row also has one above the bottom
        // spacer.
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

@Composable
private fun RoleBadge(
    item: BookServiceBookItem,
    secondaryTextColor: Color
) {
    // Null when the role has no matching drawable, which forces the text fallback below.
    val roleIcon = roleIconRes(item)

    // An image needs both a drawable and either managerRole or one of the two listed roles. For
    // example, "员工" with managerRole false has a drawable but shows roleName as text, while "核心员工"
    // with managerRole true shows book_core.
    if ((item.managerRole || item.bookRole == "管理员" || item.bookRole == "合伙人") && roleIcon != null) {
        Image(
            painter = painterResource(roleIcon),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 10.dp, bottom = 1.dp)
                .size(54.dp, 12.dp),
            contentScale = ContentScale.Fit
        )
    } else {
        Text(
            text = item.roleName,
            modifier = Modifier.padding(start = 10.dp),
            fontSize = displayService.getFontSize(12f).sp,
            color = secondaryTextColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Shown instead of the list when channelList is empty, with the label offset 100 dp from the top.
 */
@Composable
private fun BooksEmpty(textColor: Color, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "暂无账本",
            modifier = Modifier.padding(top = 100.dp),
            fontSize = displayService.getFontSize(18f).sp,
            color = textColor
        )
    }
}

/**
 * The sticky event carries the book id under both "selectedBookId" and "bookId", and it is fired
 * only when an event name was supplied. It is fired before going back, and the return after the
 * delayed branch keeps onBack from being called twice.
 */
private fun onBookSelected(
    scope: CoroutineScope,
    onBack: () -> Unit,
    state: MutableState<BooksPageState>,
    item: BookServiceBookItem,
) {
    val event = state.value.event.trim()
    if (event.isNotEmpty()) {
        EventUtil.fireSticky(
            event,
            mapOf(
                "selectedBookId" to item.bookId,
                "bookId" to item.bookId
            )
        )
    }

    // The battery report scene goes back only after a short pause
    if (state.value.scene == ShareScene.BatteryReport) {
        scope.launch {
            delay(1_000)
            onBack()
        }
        return
    }

    onBack()
}

/**
 * Values are read from params["data"] when that is a map, JSONObject or parseable JSON string, and
 * otherwise from params itself. type and url fall back to the nested "info" object when blank. For
 * example, {"data": "{\"info\":{\"type\":\"img\"}}"} yields type "img".
 */
private fun readBooksPageState(params: Map<String, Any?>): BooksPageState {
    val data = asMap(params["data"]) ?: params
    val info = asMap(data["info"]) ?: emptyMap()
    val explicitType = asString(data["type"]).trim()
    val type = explicitType.ifBlank { asString(info["type"]).trim() }
    val url = asString(data["url"]).trim().ifBlank { asString(info["url"]).trim() }

    val state = BooksPageState(
        type = type,
        event = asString(data["event"]).trim(),
        url = url,
        excludeIds = asLongList(data["excludeIds"]),
        currentBookId = bookService.getBookId(),
        currentUserId = userService.getUser().userId,
        scene = ShareScene.from(data["scene"])
    )

    // The list is built from the assembled state, so its filters can see type and the current user
    // and book ids.
    return state.copy(channelList = buildBookList(state))
}

// Books where the user is administrator or partner come first
private fun buildBookList(state: BooksPageState): List<BookServiceBookItem> {
    // Two buckets keep bookService order within each group while moving the two listed roles
    // ahead.
    val manageBooks = mutableListOf<BookServiceBookItem>()
    val otherBooks = mutableListOf<BookServiceBookItem>()

    bookService.getBooks().forEach { book ->
        if (state.currentUserId > 0L && book.userId != state.currentUserId) {
            return@forEach
        }
        // In contacts mode the book that is currently active is hidden from the choices.
        if (state.type == "contacts" && book.bookId == state.currentBookId) {
            return@forEach
        }
        if (book.bookType == OVERVIEW_BOOK_TYPE) {
            return@forEach
        }

        val item = BookServiceBookItem(
            bookId = book.bookId,
            bookName = book.bookName,
            bookType = book.bookType,
            bookRole = book.bookRole,
            managerRole = book.managerRole,
            roleName = book.roleName,
            userId = book.userId
        )

        // Ordering looks only at bookRole, and managerRole plays no part here.
        if (item.bookRole == "管理员" || item.bookRole == "合伙人") {
            manageBooks.add(item)
        } else {
            otherBooks.add(item)
        }
    }

    return manageBooks + otherBooks
}

/**
 * Order matters: a "合伙人" with managerRole must match book_manager before the plain partner branch
 * catches it.
 */
private fun roleIconRes(item: BookServiceBookItem): Int? {
    return when {
        item.bookRole == "管理员" -> R.drawable.book_root
        item.bookRole == "合伙人" && item.managerRole -> R.drawable.book_manager
        item.bookRole == "合伙人" -> R.drawable.book_partner
        item.bookRole == "核心员工" -> R.drawable.book_core
        item.bookRole == "员工" -> R.drawable.book_member
        else -> null
    }
}

/**
 * Strings pass through untrimmed, numbers and booleans use toString (12 becomes "12"), and
 * anything else, maps included, becomes "".
 */
internal fun asString(value: Any?): String {
    return when (value) {
        null -> ""
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> ""
    }
}

/**
 * Keys are stringified, so a null key becomes "null". An unparseable string returns null, which
 * lets readBooksPageState fall back to params or an empty map.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value.trim()).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Accepts a JSONArray, List, Array or JSON array string and drops entries that are not numeric.
 * For example, "[1,\"2\",\"x\"]" gives [1, 2], and a malformed string gives an empty list.
 */
private fun asLongList(value: Any?): List<Long> {
    return when (value) {
        is JSONArray -> value.toAnyList().mapNotNull(::asLong)
        is List<*> -> value.mapNotNull(::asLong)
        is Array<*> -> value.mapNotNull(::asLong)
        is String -> {
            runCatching {
                JSONArray(value.trim()).toAnyList().mapNotNull(::asLong)
            }.getOrDefault(emptyList())
        }

        else -> emptyList()
    }
}

/**
 * Number.toLong truncates fractions, so 3.9 becomes 3, and padded numeric strings such as " 7 "
 * are trimmed first.
 */
private fun asLong(value: Any?): Long? {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull()
        else -> null
    }
}

/**
 * A LinkedHashMap keeps the order in which keys() returned the keys, and nested values are
 * converted recursively.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = opt(key).normalizeJsonValue()
    }
    return result
}

private fun JSONArray.toAnyList(): List<Any?> {
    return buildList(length()) {
        for (index in 0 until length()) {
            add(opt(index).normalizeJsonValue())
        }
    }
}

/**
 * The JSON null sentinel becomes Kotlin null, so asString and asLong treat it as missing. Nested
 * objects and arrays are turned into maps and lists.
 */
private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toAnyList()
        else -> this
    }
}

private const val BILLS_ROUTE = "pages/discover/books/bills/bills"

private const val CONTACTS_ROUTE = "pages/discover/books/contacts/contacts"

/**
 * Books of this bookType are always left out of the list.
 */
private const val OVERVIEW_BOOK_TYPE = "总览账本"
