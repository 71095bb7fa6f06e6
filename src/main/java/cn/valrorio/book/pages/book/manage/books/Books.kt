/*
 * Shows a Compose page that lists the user's books and booksets in the order given by
 * loadSortItems and lets one be picked. Route params are parsed once into a BooksPageState. The
 * current book, bookset and mode are copied from the two manager services into local state. The
 * sorted list loads on entry and reloads when the book service, the bookset service or the
 * "book.drawer.sort" event reports a change. selectBook and selectBookset ask the service to
 * switch first, then copy the result into those local states and leave the page.
 */
package cn.valrorio.book.pages.book.manage.books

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
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.common.book_sort.BooksSortItem
import cn.valrorio.book.pages.book.common.book_sort.loadSortItems
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.launch

/**
 * Opened by selectBook after a successful switch when routeState.toManage is set, with the chosen
 * bookId as its only param.
 */
private const val ROUTE_MANAGE = "pages/book/manage/manage/book_manage"
/**
 * Opened with no params by the bottom create button, which is not drawn in onlyLook mode.
 */
private const val ROUTE_CREATE = "pages/book/manage/create/create"

/**
 * 选择账本: the user's books and booksets in their saved order (user/get/bookSorts). A tap switches to it; with an
 * "event" route param the chosen book id is fired on it instead, "toManage" then opens the book's management page.
 */
@Composable
fun BookManageBooksPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The listener callbacks below run outside composition, so they launch the suspend refresh on
    // this scope. The scope is cancelled when the page leaves.
    val scope = rememberCoroutineScope()
    // Keyed on params, so a new params map rebuilds the state. Each flag is true only when its
    // value is the Boolean true; a string "true" or a missing key gives false. A missing or null
    // event becomes an empty string, which selectBook's isNotBlank check treats as no event.
    val routeState = remember(params) {
        BooksPageState(
            toManage = params["toManage"] == true,
            backManager = params["backManager"] == true,
            onlyLook = params["onlyLook"] == true,
            event = params["event"]?.toString().orEmpty()
        )
    }
    // These five states are read from the services once, when first remembered, and are not
    // re-read on recomposition. Later changes come through selectBook and selectBookset.
    val books = remember { mutableStateOf(bookManagerService.books) }
    val booksets = remember { mutableStateOf(booksetManagerService.booksets) }
    val currentBookId = remember { mutableLongStateOf(bookManagerService.getCurrentBookId()) }
    val currentBsId = remember { mutableLongStateOf(booksetManagerService.currentBsId) }
    val showBookset = remember { mutableStateOf(bookManagerService.showBookset) }
    val sortedItems = remember { mutableStateOf<List<BooksSortItem>>(emptyList()) }

    // Keyed on Unit, so the first load runs once per entry into composition; later reloads come
    // from the subscriptions below.
    LaunchedEffect(Unit) { refreshSortedItems(sortedItems) }

    DisposableEffect(Unit) {
        // All three listeners are registered when the page enters composition, and their handles
        // are passed together as this effect's disposal result. Any of the three triggers replaces
        // the whole sorted list with a fresh load.
        BookManageDisposeEffect(
            offBook = bookManagerService.onBookChange { scope.launch { offBookRefresh(sortedItems) } },
            offBookset = booksetManagerService.onBooksetChange { scope.launch { offBooksetRefresh(sortedItems) } },
            sortSubscriptionId = EventUtil.on("book.drawer.sort") { scope.launch { sortSubscriptionRefresh(sortedItems) } }
        )
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "选择账本", onBackClick = onBack)
        val items = sortedItems.value
        // weight(1f) gives the list the height left after the nav bar and the create button, which
        // keeps the button at the bottom.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            items(count = items.size, key = { index -> items[index].key }, contentType = ItemContentType(items)) { index ->
                val item = items[index]
                val book = item.book
                val bookset = item.bookset
                // An item that has a book renders as a book even if it also carries a bookset. An
                // item with neither renders nothing.
                if (book != null) {
                    // The subtitle falls back to bookRole when roleName is blank. A book row is
                    // marked current only outside bookset mode.
                    BooksRow(
                        name = book.bookName,
                        sub = book.roleName.ifBlank { book.bookRole },
                        active = !showBookset.value && book.bookId == currentBookId.longValue,
                        onClick = SelectBookAction(book, routeState, books, booksets, currentBookId, currentBsId, showBookset, onNavigate, onBack)
                    )
                } else if (bookset != null) {
                    // Bookset rows are marked current only while showBookset is true, the reverse
                    // of the book rule, so only one kind of row is highlighted at a time.
                    BooksRow(
                        name = bookset.name,
                        sub = "账套",
                        active = showBookset.value && bookset.bsId == currentBsId.longValue,
                        onClick = SelectBooksetAction(bookset, routeState, books, booksets, currentBookId, currentBsId, showBookset, onNavigate, onBack)
                    )
                }
            }
        }
        if (!routeState.onlyLook) {
            Box(
                modifier = Modifier
                    .padding(15.dp)
                    .fillMaxWidth()
                    .height(45.dp)
                    .background(colorResource(R.color.color_C40000), RoundedCornerShape(22.5.dp))
                    .clickable { onNavigate(ROUTE_CREATE, emptyMap()) },
                contentAlignment = Alignment.Center
            ) {
                Text("新建账本/账套", color = colorResource(R.color.color_FFFFFF), fontSize = displayService.getFontSize(17f).sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The whole row, including its horizontal padding, responds to taps because clickable comes before
 * the inner padding. The 1dp top padding lies outside the tap area and shows the background as a
 * separator.
 */
@Composable
private fun BooksRow(name: String, sub: String, active: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(top = 1.dp)
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the tag does not use, which pushes "当前"
        // to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name,
                color = colorResource(if (active) R.color.color_C40000 else R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
            Text(text = sub, color = colorResource(R.color.color_8B8B8B), fontSize = displayService.getFontSize(13f).sp)
        }
        if (active) {
            Spacer(modifier = Modifier.padding(start = 10.dp))
            Text(text = "当前", color = colorResource(R.color.color_C40000), fontSize = displayService.getFontSize(13f).sp)
        }
    }
}

internal suspend fun refreshSortedItems(sortedItems: MutableState<List<BooksSortItem>>) {
    sortedItems.value = loadSortItems()
}

internal fun selectBook(
    routeState: BooksPageState,
    books: MutableState<List<Book>>,
    booksets: MutableState<List<Bookset>>,
    currentBookId: MutableLongState,
    currentBsId: MutableLongState,
    showBookset: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onBack: () -> Unit,
    bookId: Long
) {
    // When the page was opened with an event, the pick is only reported. The id is fired on that
    // event and the page closes, without asking the service to switch and without changing any
    // local state.
    if (routeState.event.isNotBlank()) {
        EventUtil.fire(routeState.event, mapOf("bookId" to bookId))
        onBack()
        return
    }
    // If the service returns false, the function stops here, every local state stays unchanged and
    // the page stays open.
    if (!bookManagerService.selectBook(bookId)) return
    // Example: picking book 7 while bookset 3 is current sets currentBookId to 7 and showBookset
    // to false. Bookset 3's row then loses its highlight even though currentBsId still holds 3.
    currentBookId.longValue = bookId
    showBookset.value = false
    books.value = bookManagerService.books
    // The token is the current time in milliseconds, so each switch sends a different value.
    EventUtil.fire("book.stock.reload", mapOf("tag" to "loading", "token" to System.currentTimeMillis()))
    if (routeState.toManage) onNavigate(ROUTE_MANAGE, mapOf("bookId" to bookId)) else onBack()
}

internal fun selectBookset(
    routeState: BooksPageState,
    books: MutableState<List<Book>>,
    booksets: MutableState<List<Bookset>>,
    currentBookId: MutableLongState,
    currentBsId: MutableLongState,
    showBookset: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onBack: () -> Unit,
    bsId: Long
) {
    // This function has no event branch and ignores toManage. Once the service accepts bsId, it
    // always updates state and goes back.
    if (!booksetManagerService.selectBookset(bsId)) return
    currentBsId.longValue = bsId
    // currentBookId is reset to 0 while showBookset becomes true, so no book row can be marked
    // current in bookset mode.
    currentBookId.longValue = 0L
    showBookset.value = true
    booksets.value = booksetManagerService.booksets
    onBack()
}
