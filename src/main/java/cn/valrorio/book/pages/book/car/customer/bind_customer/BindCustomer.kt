/*
 * Lets the user pick a book and then browse two customer lists, under the tabs "我的客户" and "已成交客户",
 * in bind mode, passing the route's callback id down to both lists. Route params are parsed into a
 * target book id and a callback id, and these form a cache key; a snapshot of tab, target id, book
 * list and selected book is saved to BindCustomerPageStateCache after each composition and before
 * each child navigation, and restored when the page is composed again with the same key. Books
 * load first, and each tab's list appears 200 ms after that tab first becomes current. Book picks
 * come back as events on a name built from the cache key. While a child navigation is marked, the
 * page keeps that subscription alive after it leaves and parks its removal in
 * pendingBindCustomerUnsubscribes.
 */
package cn.valrorio.book.pages.book.car.customer.bind_customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.my.My
import cn.valrorio.book.pages.book.customer.customer.components.success.Success
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.models.Book

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Entry point that forwards unchanged to the full page, leaving the modifier at its default.
 */
@Composable
fun BindCustomer(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarCustomerBindCustomerBindCustomerPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}
/**
 * Second entry point with the same forwarding as BindCustomer.
 */
@Composable
fun CustomerBindCustomerBindCustomerPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarCustomerBindCustomerBindCustomerPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun BookCarCustomerBindCustomerBindCustomerPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The route is parsed again only when the params map changes by equality, so recompositions
    // with equal params keep the same key.
    val routeState = remember(params) { params.toBindCustomerRouteState() }
    // Example: target book 12 with callback "cb1" gives "12_cb1"; a blank callback gives
    // "12_default"; a route without a book id gives "0_default".
    val cacheKey = remember(routeState) { routeState.toBindCustomerRouteCacheKey() }
    // The cache is read once per key; null means nothing was saved for this key, and every state
    // below then starts from route values or defaults.
    val cachedSnapshot = remember(cacheKey) { BindCustomerPageStateCache.get(cacheKey) }
    val coroutineScope = rememberCoroutineScope()
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    var currentTab by remember(cacheKey) { mutableIntStateOf(cachedSnapshot?.currentTab ?: TAB_MY) }
    var targetId by remember(cacheKey) {
        // A cached id is used only when positive. For example, cached 0 with route book 7 starts
        // at 7, while cached 3 starts at 3 whatever the route says.
        mutableStateOf(cachedSnapshot?.targetId?.takeIf { it > 0L } ?: routeState.targetBookId)
    }
    var books by remember(cacheKey) {
        mutableStateOf(cachedSnapshot?.books ?: emptyList<BindCustomerBookInfo>())
    }
    var book by remember(cacheKey) {
        mutableStateOf(cachedSnapshot?.book ?: BindCustomerBookInfo())
    }
    // These readiness flags are not part of the snapshot, so a recreated page hides the lists
    // again until the effects below set them.
    var bookReady by remember(cacheKey) { mutableStateOf(false) }
    var myListReady by remember(cacheKey) { mutableStateOf(false) }
    var successListReady by remember(cacheKey) { mutableStateOf(false) }
    // Keyed on targetId as well, so choosing another book starts both lists from fresh state
    // instead of showing the previous book's entries.
    val myListState = remember(cacheKey, targetId) { CustomerListUiState() }
    val successListState = remember(cacheKey, targetId) { CustomerListUiState() }
    // The clamp keeps a restored tab inside the two pages; page indices equal TAB_MY and
    // TAB_SUCCESS, which the tab clicks and the pager rely on.
    val pagerState = rememberPagerState(
        initialPage = currentTab.coerceIn(TAB_MY, TAB_SUCCESS),
        pageCount = { 2 },
    )
    // Example: key "12_default" gives "bind.customer.books.12_default"; the same string is the
    // event name listened to below and the callbackId sent to the books page.
    val navigationEventKey = remember(cacheKey) {
        "bind.customer.books.$cacheKey"
    }

    // Reads the state values at call time, so a snapshot taken inside a callback reflects any
    // writes made earlier in that callback.
    fun currentSnapshot(): BindCustomerPageSnapshot {
        return BindCustomerPageSnapshot(
            currentTab = currentTab,
            targetId = targetId,
            books = books,
            book = book,
        )
    }

    fun saveCurrentSnapshot() {
        BindCustomerPageStateCache.save(
            key = cacheKey,
            snapshot = currentSnapshot(),
        )
    }

    // The order matters. Saving and marking happen before navigating, so when the page is disposed
    // on leaving, onDispose finds the mark and keeps the book-pick subscription instead of
    // clearing it.
    fun navigateChild(route: String, childParams: Map<String, Any?>) {
        saveCurrentSnapshot()
        BindCustomerPageStateCache.markChildNavigating(cacheKey)
        currentOnNavigate.value(route, childParams)
    }

    // Falls back to the first candidate when the id is missing. For example, ids [3, 5] with
    // bookId 9 select 3 and set targetId to 3. With no candidates, only book is reset and targetId
    // keeps its value.
    fun applyBook(candidates: List<BindCustomerBookInfo>, bookId: Long) {
        val selectedBook = candidates.firstOrNull { it.bookId == bookId }
            ?: candidates.firstOrNull()
        if (selectedBook != null) {
            targetId = selectedBook.bookId
            book = selectedBook
        } else {
            book = BindCustomerBookInfo()
        }
        saveCurrentSnapshot()
    }

    // Runs after every successful composition, so the cache always holds the values just drawn,
    // and any child-navigation mark for this key is cleared once the page composes again.
    SideEffect {
        saveCurrentSnapshot()
        BindCustomerPageStateCache.clearChildNavigating(cacheKey)
    }

    LaunchedEffect(cacheKey) {
        // A cached list skips the service call; the cached target id is preferred, then the
        // current one, and applyBook may still replace it with the first cached book.
        if (cachedSnapshot != null && cachedSnapshot.books.isNotEmpty()) {
            val initialTargetId = cachedSnapshot.targetId.takeIf { it > 0L } ?: targetId
            applyBook(cachedSnapshot.books, initialTargetId)
            bookReady = targetId > 0L
            return@LaunchedEffect
        }
        // Any failure, including errors, becomes an empty list, and the page then keeps only the
        // target id it already had.
        val loadedBooks = try {
            bookService.getBookList().mapNotNull { it.toBindCustomerBookInfo() }
        } catch (e: Throwable) {
            emptyList()
        }
        books = loadedBooks
        // Priority: the id already chosen from cache or route, then the service's current book,
        // then the first loaded book. Example: route 0, current book 4, loaded [2, 4] gives 4.
        val initialTargetId = when {
            targetId > 0L -> targetId
            bookManagerService.currentBookId > 0L -> bookManagerService.currentBookId
            loadedBooks.isNotEmpty() -> loadedBooks.first().bookId
            else -> 0L
        }
        applyBook(loadedBooks, initialTargetId)
        // Only a positive id unlocks the lists. For example, an empty load with route book 7 still
        // sets bookReady, with an empty book name.
        bookReady = targetId > 0L
    }

    // Each list is shown once, 200 ms after its tab is first current with a ready book, and its
    // flag stays set for this key. A tab change during the delay cancels it, so that list stays
    // hidden until the tab is visited again.
    LaunchedEffect(bookReady, targetId, currentTab) {
        if (!bookReady || targetId <= 0L) return@LaunchedEffect
        when (currentTab) {
            TAB_MY -> if (!myListReady) {
                delay(200L)
                myListReady = true
            }

            TAB_SUCCESS -> if (!successListReady) {
                delay(200L)
                successListReady = true
            }
        }
    }

    // Keeps currentTab in step with swipes and saves the snapshot using the page just settled on.
    LaunchedEffect(pagerState.currentPage) {
        currentTab = pagerState.currentPage
        BindCustomerPageStateCache.save(
            key = cacheKey,
            snapshot = BindCustomerPageSnapshot(
                currentTab = pagerState.currentPage,
                targetId = targetId,
                books = books,
                book = book,
            ),
        )
    }

    // Holds the snapshot from the latest composition; onDispose reads it, since the effect's own
    // lambda would otherwise see only the values captured when it was created.
    val latestSnapshot by rememberUpdatedState(currentSnapshot())

    // Goes through navigateChild, so the snapshot is saved and the key marked first; the current
    // book id is passed along with the event key.
    fun openBookSelect() {
        navigateChild(
            ROUTE_CUSTOMER_BOOKS,
            mapOf(
                "showShop" to false,
                "event" to navigationEventKey,
                "callbackId" to navigationEventKey,
                "bookId" to book.bookId,
            ),
        )
    }

    fun onTabClick(index: Int) {
        // Out-of-range or already-current indices are ignored. The tab state and cache are updated
        // before the animation starts, so they already hold the new tab if the scroll is
        // interrupted.
        if (index !in TAB_MY..TAB_SUCCESS || index == currentTab) return
        currentTab = index
        BindCustomerPageStateCache.save(
            key = cacheKey,
            snapshot = BindCustomerPageSnapshot(
                currentTab = index,
                targetId = targetId,
                books = books,
                book = book,
            ),
        )
        coroutineScope.launch {
            pagerState.animateScrollToPage(index)
        }
    }

    // The payload may be a map, a JSONObject or a JSON string. "id" wins over "bookId", so
    // {"bookId":"8"} gives 8. Non-positive ids and the current id are ignored.
    fun onBookSelected(payload: Any?) {
        val value = payload.asBindCustomerRecord() ?: emptyMap()
        val bookId = value.asBindCustomerLong("id", value.asBindCustomerLong("bookId"))
        if (bookId > 0L && bookId != targetId) {
            targetId = bookId
            // If the loaded books lack this id, applyBook falls back to the first book and
            // overwrites the targetId set just above.
            applyBook(books, bookId)
        }
    }

    DisposableEffect(navigationEventKey, cacheKey) {
        // Drops the listener an earlier page with the same event key left behind before adding its
        // own, so picks are not delivered twice.
        pendingBindCustomerUnsubscribes.remove(navigationEventKey)?.invoke()
        val subscription = EventUtil.on(navigationEventKey) { payload ->
            onBookSelected(payload)
        }
        onDispose {
            // Subscription and snapshot are removed only when the cache reports cleanup. Otherwise
            // both are kept until the page returns, so book picks made meanwhile still reach the
            // snapshot.
            if (!BindCustomerPageStateCache.isChildNavigating(cacheKey)) {
                EventUtil.off(navigationEventKey, subscription)
                BindCustomerPageStateCache.clear(cacheKey)
            } else {
                // Parked removal; it runs when a page with this event key subscribes again.
                pendingBindCustomerUnsubscribes[navigationEventKey] = {
                    EventUtil.off(navigationEventKey, subscription)
                }
                // latestSnapshot carries the values from the last composition, since state read
                // here may no longer match what was shown.
                BindCustomerPageStateCache.save(
                    key = cacheKey,
                    snapshot = latestSnapshot,
                )
            }
        }
    }

    fun finishPage() {
        // The mark is set before onBack so the cache already has it when this page is disposed.
        BindCustomerPageStateCache.markFinishing(cacheKey)
        currentOnBack.value()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "绑定客户",
            onBackClick = ::finishPage,
        )
        BindCustomerBookRow(
            bookName = book.bookName,
            onClick = ::openBookSelect,
        )
        BindCustomerTabs(
            currentTab = currentTab,
            onTabClick = ::onTabClick,
        )
        // weight(1f) gives the list area all the height left below the nav bar, book row and tabs.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
        ) {
            // Nothing is shown in the list area until a positive book id is ready, so the pager is
            // not created before then.
            if (!bookReady || targetId <= 0L) {
                return@Box
            }
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
            ) { page ->
                when (page) {
                    TAB_MY -> {
                        if (myListReady) {
                            // Both lists get bindMode, the route callback id and navigateChild, so
                            // any navigation they start saves this page's snapshot first.
                            My(
                                isActive = currentTab == TAB_MY,
                                bookId = targetId,
                                bindMode = true,
                                bindCallbackId = routeState.callbackId,
                                onBack = ::finishPage,
                                onNavigate = ::navigateChild,
                                uiState = myListState,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }

                    TAB_SUCCESS -> {
                        if (successListReady) {
                            Success(
                                selected = currentTab == TAB_SUCCESS,
                                bookId = targetId,
                                bindMode = true,
                                bindCallbackId = routeState.callbackId,
                                onBack = ::finishPage,
                                onNavigate = ::navigateChild,
                                listUiState = successListState,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A 53 dp white row with hairline dividers at top and bottom, drawn after the content so they sit
 * on top of it.
 */
@Composable
private fun BindCustomerBookRow(
    bookName: String,
    onClick: () -> Unit,
) {
    val divider = colorResource(R.color.color_DCDCDC)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(53.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .drawWithContent {
                drawContent()
                val stroke = 0.5.dp.toPx()
                // Lines are centred half a stroke inside the edges, so each 0.5 dp divider stays
                // fully within the row's bounds.
                val halfStroke = stroke / 2f
                drawLine(
                    color = divider,
                    start = Offset(0f, halfStroke),
                    end = Offset(size.width, halfStroke),
                    strokeWidth = stroke,
                )
                drawLine(
                    color = divider,
                    start = Offset(0f, size.height - halfStroke),
                    end = Offset(size.width, size.height - halfStroke),
                    strokeWidth = stroke,
                )
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "选择账本",
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp,
        )
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = bookName.trim().ifBlank { "--" },
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 10.dp),
                color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Icon(
                symbol = "\uEAC3",
                iconSize = 11f,
                iconColor = colorResource(R.color.color_8B8B8B),
            )
        }
    }
}

/**
 * Two equal-width tab cells over one bottom hairline; a click reports the fixed index of that
 * cell.
 */
@Composable
private fun BindCustomerTabs(
    currentTab: Int,
    onTabClick: (Int) -> Unit,
) {
    val divider = colorResource(R.color.color_DCDCDC)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .drawWithContent {
                drawContent()
                val stroke = 0.5.dp.toPx()
                val y = size.height - stroke / 2f
                drawLine(
                    color = divider,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = stroke,
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        BindCustomerTabCell(
            title = "我的客户",
            selected = currentTab == TAB_MY,
            modifier = Modifier
                .weight(1f),
            onClick = { onTabClick(TAB_MY) },
        )
        BindCustomerTabCell(
            title = "已成交客户",
            selected = currentTab == TAB_SUCCESS,
            modifier = Modifier
                .weight(1f),
            onClick = { onTabClick(TAB_SUCCESS) },
        )
    }
}

/**
 * Press feedback is a background colour change driven by the interaction source, with the default
 * indication turned off.
 */
@Composable
private fun BindCustomerTabCell(
    title: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Column(
        modifier = modifier
            .height(50.dp)
            .background(
                colorResource(
                    if (pressed) R.color.color_pressed else R.color.color_FFFFFF,
                ),
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(bottom = 1.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Bottom,
    ) {
        Text(
            text = title,
            color = colorResource(
                if (selected) R.color.color_C40000 else R.color.color_000000,
            ),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
        )
        // A 67.5 by 4 dp indicator; when unselected it takes the white background colour, so the
        // cell height stays fixed whether or not it is selected.
        Box(
            modifier = Modifier
                .padding(top = 8.dp, bottom = 1.dp)
                .width(67.5.dp)
                .height(4.dp)
                .background(
                    color = colorResource(
                        if (selected) R.color.color_C40000 else R.color.color_FFFFFF,
                    ),
                    shape = RoundedCornerShape(2.dp),
                ),
        )
    }
}

/**
 * The book id comes from the nested "book" record and falls back to the top-level "bookId" when
 * not positive. The callback id falls back to "event". Example:
 * {"params":{"book":{"bookId":"0"},"bookId":5,"event":"e1"}} gives 5 and "e1".
 */
private fun Map<String, Any?>.toBindCustomerRouteState(): BindCustomerRouteState {
    val payload = unwrapBindCustomerRoute()
    val book = payload.asBindCustomerRecord("book")
    val targetBookId = book.asBindCustomerLong("bookId")
        .ifInvalid(payload.asBindCustomerLong("bookId"))
    val callbackId = payload.asBindCustomerString("callbackId")
        .trim()
        .ifBlank { payload.asBindCustomerString("event").trim() }
    return BindCustomerRouteState(
        targetBookId = targetBookId,
        callbackId = callbackId,
    )
}

// The first of "params", "data" or "payload" that holds a record wins, even an empty one.
private fun Map<String, Any?>.unwrapBindCustomerRoute(): Map<String, Any?> {
    listOf("params", "data", "payload").forEach { key ->
        val nested = this[key].asBindCustomerRecord()
        if (nested != null) return nested
    }
    return this
}

/**
 * Joins the book id and the callback id, or "default" when blank, with "_".
 */
private fun BindCustomerRouteState.toBindCustomerRouteCacheKey(): String {
    return listOf(
        targetBookId,
        callbackId.ifBlank { "default" },
    ).joinToString("_") { it.toString() }
}

private fun Book.toBindCustomerBookInfo(): BindCustomerBookInfo? {
    val id = bookId
    // Books with a non-positive id are dropped, so every candidate passed to applyBook has an id
    // above zero.
    if (id <= 0L) return null
    return BindCustomerBookInfo(
        bookId = id,
        bookName = bookName,
        bookRole = bookRole,
        bookType = bookType,
        getCustomer = getCustomer,
        getMycustomer = getMycustomer,
    )
}

/**
 * Zero and negative values count as invalid.
 */
private fun Long.ifInvalid(fallback: Long): Long {
    return if (this > 0L) this else fallback
}

@Suppress("UNCHECKED_CAST")
private fun Any?.asBindCustomerRecord(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Map<String, Any?>.asBindCustomerRecord(key: String): Map<String, Any?> {
    return this[key].asBindCustomerRecord() ?: emptyMap()
}

/**
 * Values that are not strings, numbers or booleans, including null, give the fallback.
 */
private fun Map<String, Any?>.asBindCustomerString(key: String, fallback: String = ""): String {
    return when (val value = this[key]) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> fallback
    }
}

/**
 * Numbers are truncated, so 3.9 gives 3. Booleans map to 1 or 0. Non-numeric or blank strings give
 * the fallback.
 */
private fun Map<String, Any?>.asBindCustomerLong(key: String, fallback: Long = 0L): Long {
    val value = this[key]
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: fallback
        is Boolean -> if (value) 1L else 0L
        else -> fallback
    }
}

private fun Map<String, Any?>.asBindCustomerBoolean(key: String, fallback: Boolean = false): Boolean {
    return when (val value = this[key]) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "yes", "on" -> true
            "0", "false", "no", "off" -> false
            else -> fallback
        }
        else -> fallback
    }
}

/**
 * Nested objects are converted recursively, JSON null becomes null, and other values, arrays
 * included, are kept as they are, in key order.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    keys().forEach { key ->
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            else -> value
        }
    }
    return result
}

/**
 * Process-wide and keyed by event key, so it holds at most one pending removal per key and keeps
 * it across page instances.
 */
private val pendingBindCustomerUnsubscribes = mutableMapOf<String, () -> Unit>()

/**
 * Tab constants double as pager page indices.
 */
private const val TAB_MY = 0
private const val TAB_SUCCESS = 1
private const val ROUTE_CUSTOMER_BOOKS = "pages/book/customer/books/books"
