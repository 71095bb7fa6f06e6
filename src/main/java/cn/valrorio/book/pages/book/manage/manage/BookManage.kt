/*
 * Builds the book-management screen with Jetpack Compose. BookManagePage holds the page state: a
 * copy of the current book, the manager count, the auto-book flag, the pending route, a navigation
 * request id and the scroll position. It passes plain values and click lambdas to
 * BookManageContent, which shows or hides sections by the book's role and type. Data reloads when
 * params change and after each ON_RESUME, and a book.permission.reload event follows each reload.
 * Every navigation goes through navigate(), which lets one request through at a time and drops a
 * request if the page is disposed first. Rename and delete run on the page's coroutine scope: Uni
 * dialogs, a request on Dispatchers.IO, then a refresh of shared and local state.
 */
package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.services.BookPermissionService
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.utils.Logger
import kotlin.math.max
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import cn.valrorio.common.models.BooksetLink
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.utils.Uni
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.delay
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import android.os.Build.VERSION.SDK_INT
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.ColorFilter
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.components.Icon
import kotlin.Unit

/**
 * Server endpoint paths for the HTTP manager. getLinkBookset and loadAutoBookStatus write their
 * endpoint strings inline instead of reading these constants, so a path change has to be made in
 * both places.
 */
private const val DELETE_BOOK_API = "accountBook/delete/book"
private const val GET_AUTOBOOK_API = "autobook/getItems"
private const val GET_BOOK_API = "accountBook/getBook"
private const val GET_LINK_BOOKSET_API = "finance/bookset/linkbookset/get"
private const val MODIFY_BOOK_NAME_API = "accountBook/modify/name"
/**
 * Route paths handed to onNavigate. The section composables below compare navigationPressedRoute
 * against their own string literals, so each route here must stay equal to the literal in its
 * section, or that row will not highlight while its navigation is pending.
 */
private const val ROUTE_AUTOBOOK = "pages/book/manage/autobook/autobook/autobook"
private const val ROUTE_BOARD = "pages/book/manage/board/board"
private const val ROUTE_BOOKS = "pages/book/manage/books/books"
private const val ROUTE_CLOSE_ACCT = "pages/book/manage/close_acct/record/record"
private const val ROUTE_CONTACTS = "pages/book/manage/contacts/contacts/contacts"
private const val ROUTE_CUSTOMER_PERMISSION = "pages/book/customer/permission/permission"
private const val ROUTE_DEFAULT_AUTHORITY = "pages/book/car/authority/authority"
private const val ROUTE_EXPORT = "pages/book/manage/export/export/export"
private const val ROUTE_LINKS = "pages/book/manage/links/links"
private const val ROUTE_LINK_BOOKSET = "pages/book/manage/linkbookset/linkbookset"
private const val ROUTE_PERMISSION = "pages/book/manage/permission/permission/permission"
private const val ROUTE_PERMISSION_TIP = "pages/book/manage/permission/tip/tip"
private const val ROUTE_SYNC_SHOP = "pages/book/manage/sync_shop/sync_shop"
private const val ROUTE_TRANSFER = "pages/book/manage/transfer/transfer"

/**
 * 账本管理页面
 * 位置：pages/book/manage/manage
 * 负责：管理当前账本，提供账本相关操作入口
 */
@Composable
fun BookManagePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // 日志
    val logger = remember { Logger("BookManagePage") }

    // 协程作用域
    val scope = rememberCoroutineScope()

    // 权限服务
    val permissionService = remember { BookPermissionService.instance }

    // 状态管理
    val book = remember { mutableStateOf(bookManagerService.book.copySafe()) }
    // Starts false and is written through the state handed to loadBookData, so the auto-book row
    // shows no "已开启" text until a load sets it.
    val autoBookOpen = remember { mutableStateOf(false) }
    // Starts at 1 and is overwritten by loadBookData or refreshLocalBook; CurrentBookCard shows it
    // only in the badge for a "管理员" user with VIP.
    val managerCount = remember { mutableIntStateOf(1) }
    // Bumped by the lifecycle observer and used as a key of the load effect; each new value
    // restarts that effect, which reloads the book.
    val resumeTick = remember { mutableIntStateOf(0) }
    // Empty means no navigation is in flight. Any other value is the route being opened: it blocks
    // further taps in navigate() and highlights the row whose route matches. Keyed on params, so
    // new params start again from "".
    val pressedRoutePending = remember(params) { mutableStateOf("") }
    // Grows by one on each navigate() call and on each disposal. A launched navigation keeps its
    // own id and proceeds only while the counter still equals it, so a newer request or leaving
    // the page cancels it.
    val navigationRequestId = remember(params) { mutableLongStateOf(0L) }
    // Read on every recomposition, so a change of runtime user produces a new scroll key on the
    // next pass.
    val runtimeUserId = userService.runtimeUserId
    // Key for the scroll cache, for example user 12 and book 345 give "12:345". book.value.bookId
    // is read during composition, so when a load replaces the book with another id the key is
    // recomputed.
    val scrollPositionKey = remember(runtimeUserId, book.value.bookId) {
        "$runtimeUserId:${book.value.bookId}"
    }
    // key() discards the previous ScrollState when the user or book changes and creates one that
    // starts at the cached offset for the new key. Without it the old book's scroll offset would
    // carry over.
    val scrollState = key(scrollPositionKey) {
        rememberScrollState(BookManageScrollCache.read(scrollPositionKey))
    }
    // 页面回到前台时递增计数，触发数据重新加载
    val pageLifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(pageLifecycle) {
        // The page's own lifecycle: ON_RESUME fires when the user comes back to this page (from the
        // member list ...) as well as when the app returns to the foreground.
        val lifecycle = pageLifecycle
        // A newly added observer is brought up to the lifecycle's current state, so a page that is
        // already resumed gets ON_RESUME at once. That raises resumeTick to 1 and the load effect
        // runs a second time right after its first run.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                resumeTick.intValue += 1
            }
        }
        lifecycle.addObserver(observer)
        // Runs when the page leaves composition or pageLifecycle changes, so an observer is never
        // left on an old lifecycle.
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
    // Writes every distinct scroll offset to the cache as the user scrolls. The effect is keyed on
    // the scroll key, so after a book or user switch the offsets go to the new key.
    LaunchedEffect(scrollState, scrollPositionKey) {
        snapshotFlow { scrollState.value }
            .distinctUntilChanged()
            .collect { scroll ->
                BookManageScrollCache.update(scrollPositionKey, scroll)
            }
    }
    // Runs when the page leaves composition or the scroll key changes. Bumping the request id
    // makes any navigation still waiting after its yield return without calling onNavigate.
    // Clearing the pending route unlocks taps, and the final offset is saved under the key that is
    // ending.
    DisposableEffect(scrollState, scrollPositionKey) {
        onDispose {
            // 离开页面时作废尚未执行的导航请求
            navigationRequestId.longValue += 1L
            pressedRoutePending.value = ""
            BookManageScrollCache.update(scrollPositionKey, scrollState.value)
        }
    }


    // Restarts when params change (BookManageComponent folds its trigger into params) or when
    // resumeTick changes. A restart cancels a load still in progress.
    LaunchedEffect(params, resumeTick.value) {
        // loadBookData receives the state holders and writes the book, manager count and auto-book
        // flag into them.
        loadBookData(logger, book, managerCount, permissionService, autoBookOpen)
        // The shared book now holds the server's fields (its member count ...): the home's header re-reads it on
        // book.permission.reload, as after the app's other refreshes of the current book.
        EventUtil.fire("book.permission.reload", mapOf("refresh" to true, "bookId" to book.value.bookId,
            "source" to "book_manage", "token" to System.currentTimeMillis()))
    }

    // Tap handler for every route. Trace: with nothing pending, the route is stored and the id
    // goes from 0 to 1, then a coroutine is launched. After its yield, if the id is still 1,
    // onNavigate runs and the pending route is cleared. A second tap before then is refused by the
    // first check. If the page is disposed in between, the id becomes 2 and the coroutine returns
    // without navigating.
    fun navigate(routePath: String, params: Map<String, Any> = emptyMap()) {
        // One navigation at a time: taps are ignored while any route is pending, which also stops
        // double taps from opening a page twice.
        if (pressedRoutePending.value.isNotEmpty()) return
        // The scroll offset is captured only for this one route and only before any navigation
        // since params last changed (id still 0). It is written to the cache just before
        // onNavigate; for every other request the value is null and nothing is written.
        val requestScrollPosition = if (
            routePath == "pages/book/manage/manage/book_manage" &&
            navigationRequestId.longValue == 0L
        ) {
            scrollState.value
        } else {
            null
        }
        pressedRoutePending.value = routePath
        val requestId = navigationRequestId.longValue + 1L
        navigationRequestId.longValue = requestId
        scope.launch {
            // Hands control back to the dispatcher before navigating, so the pending highlight can
            // be drawn and a disposal can run first. The id check that follows catches that
            // disposal.
            yield()
            if (navigationRequestId.longValue != requestId) return@launch
            requestScrollPosition?.let { scrollPosition ->
                BookManageScrollCache.update(scrollPositionKey, scrollPosition)
            }
            // The finally clears the pending route even if onNavigate throws, so an error there
            // does not leave every row locked.
            try {
                onNavigate(routePath, params)
            } finally {
                // Only the request that is still current clears the state. A disposal or a newer
                // request has already moved the id on and owns the pending value.
                if (navigationRequestId.longValue == requestId) {
                    pressedRoutePending.value = ""
                }
            }
        }
    }

    // Does nothing until a book with a positive id is loaded. The call with four arguments
    // resolves to the file-level onBookNameClick, and managerCount is passed as the state that
    // refreshLocalBook recomputes after a rename.
    fun onBookNameClick() {
        val currentBook = book.value
        if (currentBook.bookId <= 0L) return
        onBookNameClick(book, scope, logger, managerCount)
    }

    fun onBookContactClick() {
        navigate(ROUTE_CONTACTS, mapOf("bookId" to book.value.bookId))
    }

    fun onPermissionClick() {
        navigate(ROUTE_PERMISSION)
    }

    fun onDefaultAuthorityClick() {
        navigate(ROUTE_DEFAULT_AUTHORITY, mapOf("bookId" to book.value.bookId))
    }

    // The flag is only logged here; the auto-book page gets just the bookId.
    fun onAutoBookClick() {
        logger.debug("自动记账状态: ${autoBookOpen.value}")
        navigate(ROUTE_AUTOBOOK, mapOf("bookId" to book.value.bookId))
    }

    // bookId is captured before the launch, so the board opens for the book current at tap time. A
    // failure of getBoardAuth becomes null through runCatching; the result is only logged, and
    // navigation happens either way.
    fun onBoardClick() {
        val bookId = book.value.bookId
        scope.launch {
            val managers = runCatching {
                permissionService.getBoardAuth(bookId)
            }.getOrNull()
            logger.debug("看板权限: $managers")
            navigate(ROUTE_BOARD, mapOf("bookId" to bookId))
        }
    }

    fun onLinkBookset() {
        // Checks the book owner's VIP string, not the viewer's. Only the value "未开通" blocks with a
        // toast; a null owner or any other value goes on to navigate.
        if (book.value.owner?.vip == "未开通") {
            Uni.showToast("该功能仅VIP版系统可使用")
            return
        }
        navigate(ROUTE_LINK_BOOKSET, mapOf("bookId" to book.value.bookId))
    }

    fun onDeleteBookClick() {
        onDeleteBookClick(book, scope, onBack, logger)
    }

    // Checks the signed-in user's VIP status; this only decides whether the manager-count badge is
    // shown.
    val isVip = userService.user.vip.status == "已开通"

    // Arguments are positional, so their order must match BookManageContent's parameter list
    // exactly. The lambdas read book.value when tapped, so they send the bookId current at that
    // moment.
    BookManageContent(
        book.value,
        scrollState,
        managerCount.value,
        autoBookOpen.value,
        isVip,
        pressedRoutePending.value,
        { navigate(ROUTE_BOOKS) },
        ::onBookNameClick,
        ::onBookContactClick,
        { navigate(ROUTE_LINKS, mapOf("bookId" to book.value.bookId)) },
        { navigate(ROUTE_CLOSE_ACCT, mapOf("bookId" to book.value.bookId)) },
        ::onPermissionClick,
        ::onDefaultAuthorityClick,
        { navigate(ROUTE_CUSTOMER_PERMISSION, mapOf("bookId" to book.value.bookId)) },
        { navigate(ROUTE_PERMISSION_TIP) },
        ::onAutoBookClick,
        ::onBoardClick,
        ::onLinkBookset,
        { navigate(ROUTE_SYNC_SHOP, mapOf("bookId" to book.value.bookId)) },
        { navigate(ROUTE_EXPORT, mapOf("bookId" to book.value.bookId)) },
        { navigate(ROUTE_TRANSFER, mapOf("bookId" to book.value.bookId)) },
        ::onDeleteBookClick,
    )
}

private fun noopAction() = Unit

private fun ignoreRouteResult(route: String, params: Map<String, Any?>) = Unit

/**
 * Thin accessors over the Compose state holders used by the file-level functions below. Writes go
 * through the snapshot system, so a write from a page coroutine recomposes whatever read the
 * state.
 */
private fun getBookState(state: MutableState<Book>): Book = state.value

private fun getAutoBookOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAutoBookOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getManagerCount(state: MutableIntState): Int = state.intValue

private fun setBookState(state: MutableState<Book>, value: Book) { state.value = value }

private fun setManagerCount(state: MutableIntState, value: Int) { state.intValue = value }

private fun getPendingInvitationCount(state: MutableIntState): Int = state.intValue

private fun getRouteState(state: MutableState<String>): String = state.value

private fun getRequestId(state: MutableLongState): Long = state.longValue

/**
 * Reads the book from the manager service and passes it through copySafe before it is stored in
 * page state.
 */
private fun currentBookSnapshot(): Book {
    return getBookManagerService().getBook().copySafe()
}

/**
 * Puts the shared book back into page state and recomputes the manager count with
 * calcManagerCount. doUpdateBookName calls this after writing the new name into the shared book.
 */
internal fun refreshLocalBook(bookState: MutableState<Book>, managerCountState: MutableIntState) {
    setBookState(bookState, currentBookSnapshot())
    setManagerCount(managerCountState, calcManagerCount())
}

/**
 * Gets the bookset linked to a book. The result is null when the runtime user or book id is not
 * positive, the response code is not 200, data.bookset is missing, bsId is not positive, or any
 * throwable is raised (that case is logged). The IO dispatcher carries the HTTP call.
 */
internal suspend fun getLinkBookset(logger: Logger, bookId: Long): BooksetLink? {
    val userId = getUserService().getRuntimeUserId()
    if (userId <= 0L || bookId <= 0L) return null
    return try {
        val result = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                "finance/bookset/linkbookset/get",
                mapOf(
                    "uid" to userId,
                    "bookId" to bookId
                )
            )
        }
        if (result.responseCode() == 200) {
            // Expected shape: {data: {bookset: {bsId, booksetName or name}}}. The name field is
            // handed to asString as the alternative when booksetName is read.
            val data = result["data"].asMap()?.get("bookset").asMap() ?: return null
            val bsId = data["bsId"].asLong()
            if (bsId <= 0L) return null
            BooksetLink(
                bsId,
                data["booksetName"].asString(data["name"].asString())
            )
        } else {
            null
        }
    } catch (error: Throwable) {
        logger.error("[BookManage] get link bookset error", error.message ?: "")
        null
    }
}

/**
 * Sets the auto-book flag from data.open of the autobook/getItems response. Invalid ids, a
 * response code other than 200 and any thrown error all leave the flag false rather than at its
 * last value, so the row never shows "已开启" from stale data.
 */
internal suspend fun loadAutoBookStatus(logger: Logger, autoBookOpenState: MutableState<Boolean>, bookId: Long) {
    if (bookId <= 0L || getUserService().getRuntimeUserId() <= 0L) {
        setAutoBookOpen(autoBookOpenState, false)
        return
    }

    try {
        val result = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                "autobook/getItems",
                mapOf(
                    "userId" to getUserService().getRuntimeUserId(),
                    "bookId" to bookId
                )
            )
        }
        if (result.responseCode() == 200) {
            val data = result["data"].asMap()
            setAutoBookOpen(autoBookOpenState, data?.get("open").asBoolean())
        } else {
            setAutoBookOpen(autoBookOpenState, false)
        }
    } catch (error: Throwable) {
        logger.error("[BookManage] get autobook status error", error.message ?: "")
        setAutoBookOpen(autoBookOpenState, false)
    }
}

/**
 * Role text that grants rename rights in onBookNameClick. The same "管理员" text and the auto-book
 * route also appear as literals elsewhere in this file, so a change here has to be made in all of
 * them.
 */
private const val BookRolePermission = "管理员"
private const val BookNamePermissionMessage = "仅创建人和管理员可修改"
private const val AutoBookNavigationRoute = "pages/book/manage/autobook/autobook/autobook"

/**
 * Validation runs before anything is launched. The name is trimmed, for example "  Shop A  "
 * becomes "Shop A"; a blank result or a non-positive bookId shows a fail toast and stops. Success
 * path: loading dialog, modifyBookName on IO, the new name written to the shared book,
 * syncBookName on IO, refreshLocalBook, success toast. Because the early return sits inside the
 * try, the finally still hides the loading dialog on a non-200 response.
 */
private fun doUpdateBookName(
    scope: CoroutineScope,
    book: MutableState<Book>,
    logger: Logger,
    refreshSignal: MutableIntState,
    name: String
) {
    val nextName = name.trim()

    if (nextName.isEmpty()) {
        Uni.showFailToast("请输入账本名称")
        return
    }

    val bookId = getBookState(book).bookId
    if (bookId <= 0) {
        Uni.showFailToast("账本信息异常，请返回重试")
        return
    }

    scope.launch {
        Uni.showLoading("修改中...")
        try {
            val channelResp = withContext(Dispatchers.IO) {
                modifyBookName(bookId, nextName)
            }
            if (channelResp.responseCode() != 200) {
                // The server's message is shown, with "修改失败" given to responseMsg as the fallback
                // text.
                Uni.showFailToast(channelResp.responseMsg("修改失败"))
                return@launch
            }

            // The shared book must be updated before refreshLocalBook, which copies the shared
            // book into page state; in the other order the old name would be copied back.
            bookManagerService.book.bookName = nextName
            withContext(Dispatchers.IO) {
                syncBookName(bookId, nextName)
            }
            refreshLocalBook(book, refreshSignal)
            Uni.showSuccessToast("修改成功")
        } catch (e: Throwable) {
            logger.error("[BookManage] modify book name error", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Only a "管理员" or a book with managerRole may rename, the same rule bookNameAndContactSection uses
 * to show the row. The editable modal is prefilled with the current name and limited to 15
 * characters. Cancelling does nothing; confirming passes the entered text to doUpdateBookName.
 */
private fun onBookNameClick(
    book: MutableState<Book>,
    scope: CoroutineScope,
    logger: Logger,
    refreshSignal: MutableIntState
) {
    if (getBookState(book).bookRole != BookRolePermission && !getBookState(book).managerRole) {
        Uni.showToast(BookNamePermissionMessage)
        return
    }

    Uni.showModal(
        title = "修改账本名称",
        content = getBookState(book).bookName,
        showCancel = true,
        editable = true,
        cancelText = "取消",
        confirmText = "确定",
        placeholderText = "请输入账本名称",
        maxLength = 15,
        success = { result ->
            if (!result.confirm) return@showModal
            doUpdateBookName(scope, book, logger, refreshSignal, result.content)
        }
    )
}

// Picks the user's book just before the current one (or the second one when the current
// book comes first); 0 when there is none to fall back to.
private fun resolveDeleteFallbackBookId(
    bookState: androidx.compose.runtime.MutableState<Book>
): Long {
    // Worked example: the user's books are ids [10, 20, 30]. Current 20 sits at index 1 and gives
    // 10; current 10 sits at index 0 and gives 20. With one book, a non-positive id, or a current
    // book not in the list, the result is 0. Only books whose userId equals the runtime user
    // count.
    val runtimeUserId = userService.runtimeUserId
    val currentBookId = getBookState(bookState).bookId
    val userBooks = bookService.books.filter { it.userId == runtimeUserId }
    if (runtimeUserId <= 0L || currentBookId <= 0L || userBooks.size <= 1) return 0L

    val index = userBooks.indexOfFirst { it.bookId == currentBookId }
    if (index < 0) return 0L

    val targetIndex = when {
        index > 0 -> index - 1
        else -> 1
    }
    return userBooks.getOrNull(targetIndex)?.bookId ?: 0L
}

/**
 * Runs after the book list is refreshed. It selects the fallback book if it is still among the
 * user's books, and otherwise the user's first book; a fallback of 0 therefore also lands on the
 * first book. Nothing is selected when there is no runtime user or the user has no books left.
 */
private fun applyDeleteSelection(targetBookId: Long) {
    val runtimeUserId = userService.runtimeUserId
    val userBooks = bookService.books.filter { it.userId == runtimeUserId }
    if (runtimeUserId > 0L && userBooks.isNotEmpty()) {
        val selectableBookId = userBooks.firstOrNull { it.bookId == targetBookId }?.bookId
            ?: userBooks.first().bookId
        if (selectableBookId > 0L) {
            bookManagerService.selectBook(selectableBookId)
        }
    }
}

/**
 * A "管理员" deletes the book and any other role leaves it; only the loading and toast wording
 * differ, and the same bookService.deleteBook request is sent. The order after success matters:
 * refreshBooks before applyDeleteSelection, so the selection is made from the updated list, then
 * onBack 1000 ms later.
 */
private fun doDeleteBook(
    scope: kotlinx.coroutines.CoroutineScope,
    bookState: androidx.compose.runtime.MutableState<Book>,
    onBack: () -> Unit,
    logger: Logger
) {
    // Computed before the request is sent, so the neighbour is found in the list as it stands
    // before the delete.
    val fallbackBookId = resolveDeleteFallbackBookId(bookState)
    val isOwner = getBookState(bookState).bookRole == "管理员"
    scope.launch {
        Uni.showLoading(title = if (isOwner) "正在删除账本" else "正在退出账本")
        try {
            // bookId is read from page state when the request starts, not when the user tapped.
            val response = withContext(Dispatchers.IO) { bookService.deleteBook(getBookState(bookState).bookId) }
            if (response.responseCode() != 200) {
                // On a response code other than 200 the server message (fallback "操作失败") is shown
                // in a blocking modal. The return then leaves the book list and selection
                // untouched, and the finally still hides the loading dialog.
                Uni.showModal(
                    title = "警告",
                    content = response.responseMsg("操作失败"),
                    showCancel = false,
                    confirmText = "知道了"
                )
                return@launch
            }
            Uni.showSuccessToast(title = if (isOwner) "删除账本成功" else "退出账本成功")
            withContext(Dispatchers.IO) { bookService.refreshBooks() }
            applyDeleteSelection(fallbackBookId)
            delay(1000)
            onBack()
        } catch (e: Throwable) {
            // Cancellation of the page scope is rethrown, so a cancelled delete shows no network
            // error toast; the finally still hides the loading dialog.
            if (e is kotlinx.coroutines.CancellationException) throw e
            logger.error("[BookManage] delete book error", e.message ?: "")
            Uni.showFailToast(title = "网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Asks for confirmation with wording chosen by role: delete for a "管理员", leave for other roles.
 * Only an explicit confirm starts doDeleteBook; cancelling does nothing.
 */
private fun onDeleteBookClick(
    bookState: androidx.compose.runtime.MutableState<Book>,
    scope: kotlinx.coroutines.CoroutineScope,
    onBack: () -> Unit,
    logger: Logger
) {
    val isOwner = getBookState(bookState).bookRole == "管理员"
    Uni.showModal(
        title = "重要提示",
        content = if (isOwner) "确定删除该账本吗？" else "确定退出该账本吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = if (isOwner) "删除" else "退出",
        success = { result ->
            if (result.confirm == true) {
                doDeleteBook(scope, bookState, onBack, logger)
            }
        }
    )
}

// Bumps the revision counter whenever the selected book changes.
private fun DisposableEffectScope.bookChangeEffect(
    bookChangeRev: MutableIntState
): DisposableEffectResult {
    // onBookChange returns an unsubscribe function that is called on dispose. As an extension of
    // DisposableEffectScope, this can only be called inside a DisposableEffect block.
    val unsub = bookManagerService.onBookChange { bookChangeRev.intValue += 1 }
    return onDispose { unsub() }
}

// Wraps BookManagePage, passing the trigger value along with the other params.
@Composable
fun BookManageComponent(trigger: Int = 0, params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }) {
    // With map plus, the right side wins, so "trigger" replaces any trigger already in params. A
    // new trigger value yields new params, which resets the pending route and request id and
    // reloads the data.
    BookManagePage(params + mapOf("trigger" to trigger), onBack, onNavigate)
}

/**
 * Stateless layout: everything it shows comes from its arguments, and every tap is forwarded to a
 * callback. Sections appear by bookType and bookRole, with section dividers only between visible
 * groups. The whole column can also be stretched a little past its top or bottom edge, a
 * displacement that springs back when the finger lifts or a fling starts.
 */
@Composable
private fun BookManageContent(
    book: Book,
    scrollState: ScrollState,
    managerCount: Int,
    autoBookOpen: Boolean,
    userVipOpened: Boolean,
    navigationPressedRoute: String,
    onSelectBook: () -> Unit,
    onBookName: () -> Unit,
    onBookContact: () -> Unit,
    onBookLinks: () -> Unit,
    onCloseAcct: () -> Unit,
    onPermission: () -> Unit,
    onDefaultAuthority: () -> Unit,
    onCustomerPermission: () -> Unit,
    onSetTip: () -> Unit,
    onAutoBook: () -> Unit,
    onBoard: () -> Unit,
    onLinkBookset: () -> Unit,
    onSyncShop: () -> Unit,
    onExportBill: () -> Unit,
    onTransferOwner: () -> Unit,
    onDeleteBook: () -> Unit
) {
    val pageBackground = colorResource(R.color.color_F0F0F0)
    val itemBackground = colorResource(R.color.color_FFFFFF)
    val primaryTextColor = colorResource(R.color.color_333333)
    val secondaryTextColor = colorResource(R.color.color_A9A9A9)
    val red = colorResource(R.color.color_C40000)
    val lineColor = colorResource(R.color.color_DCDCDC)
    val currentBookBackground = colorResource(R.color.color_F0F0F0)
    val density = LocalDensity.current
    // Limit of the elastic stretch in pixels; for example at density 3 it is 270 px, in either
    // direction.
    val maxElasticOffsetPx = with(density) { 90.dp.toPx() }
    var elasticOffset by remember { mutableStateOf(0f) }
    // elasticOffset is the raw target set by the gesture, and this spring-animated copy, converted
    // to dp, sets the spacer heights. A reset to 0 therefore eases back instead of jumping.
    val animatedElasticOffset by animateFloatAsState(
        targetValue = elasticOffset,
        animationSpec = spring(),
        label = "BookManageElasticOffset"
    )
    val targetElasticOffset = with(density) { animatedElasticOffset.toDp() }
    // 下拉超过顶部或上拉超过底部时，整页内容产生轻微弹性位移。
    val elasticScrollConnection = remember(maxElasticOffsetPx, scrollState) {
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // While stretched, a drag back toward the centre is used to shrink the stretch
                // before the column scrolls. Example: offset 40 and a drag of -60 consume -40, the
                // offset becomes 0 and the remaining -20 scrolls the content. Offset -30 and a
                // drag of +10 consume 10, leaving -20. A drag in the same direction as the stretch
                // consumes nothing here.
                if (source == NestedScrollSource.UserInput && elasticOffset != 0f) {
                    val isReturningToCenter = (elasticOffset > 0f && available.y < 0f) ||
                        (elasticOffset < 0f && available.y > 0f)
                    if (isReturningToCenter) {
                        val consumedY = if (elasticOffset > 0f) {
                            available.y.coerceAtLeast(-elasticOffset)
                        } else {
                            available.y.coerceAtMost(-elasticOffset)
                        }
                        elasticOffset = (elasticOffset + consumedY)
                            .coerceIn(-maxElasticOffsetPx, maxElasticOffsetPx)
                        return Offset(0f, consumedY)
                    }
                    return Offset.Zero
                }
                return Offset.Zero
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                if (source == NestedScrollSource.UserInput) {
                    // Only scroll the column could not use, at its top (positive y) or bottom
                    // (negative y), adds stretch, at 45% of the leftover. For example 100 px left
                    // over at the top adds 45 px, with the result clamped to the limit. All of the
                    // leftover is consumed, and fling-driven scroll never stretches the page.
                    val pulledAtTop = scrollState.value == 0 && available.y > 0f
                    val pulledAtBottom = scrollState.value == scrollState.maxValue && available.y < 0f
                    if (pulledAtTop || pulledAtBottom) {
                        elasticOffset = (elasticOffset + available.y * 0.45f)
                            .coerceIn(-maxElasticOffsetPx, maxElasticOffsetPx)
                        return Offset(0f, available.y)
                    }
                    return Offset.Zero
                }
                return Offset.Zero
            }

            /**
             * When a fling starts while stretched, the offset resets to 0 and all vertical
             * velocity is consumed, so the content does not fling while springing back.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (elasticOffset != 0f) {
                    elasticOffset = 0f
                    return Velocity(0f, available.y)
                }
                return Velocity.Zero
            }

            /**
             * Resets the stretch after every fling, so no offset is left behind whatever path the
             * gesture took.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                elasticOffset = 0f
                return Velocity.Zero
            }
        }
    }
    // nestedScroll sits outside verticalScroll, which makes the connection the scroll's parent so
    // it sees each drag before and after the column scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .nestedScroll(elasticScrollConnection)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部下拉时的弹性留白
        if (targetElasticOffset > 0.dp) {
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(targetElasticOffset)
                    .background(itemBackground)
            )
        }
        // The badge needs both a "管理员" role and VIP for the signed-in user. The card is
        // highlighted while the books route is pending.
        CurrentBookCard(
            book = book,
            managerCount = managerCount,
            showManagerCount = book.bookRole == "管理员" && userVipOpened,
            redColor = red,
            topCardBg = currentBookBackground,
            navigationPressed = navigationPressedRoute == "pages/book/manage/books/books",
            onClick = onSelectBook
        )
        SectionGroup {
            bookNameAndContactSection(book, onBookName, primaryTextColor, secondaryTextColor, lineColor, red, navigationPressedRoute, onBookContact)
        }
        // Visibility by book: links appear only for the "总览账本" type with a "管理员" or managerRole,
        // and close-account appears only for other types with a "管理员" or an acctClosed book.
        if (book.bookType == "总览账本" && (book.bookRole == "管理员" || book.managerRole)) {
            SectionDivider()
            SectionGroup { linksSection(navigationPressedRoute, onBookLinks, primaryTextColor, secondaryTextColor) }
        }
        if (book.bookType != "总览账本" && (book.bookRole == "管理员" || book.acctClosed)) {
            SectionDivider()
            SectionGroup { closeAccountSection(navigationPressedRoute, onCloseAcct, primaryTextColor, secondaryTextColor) }
        }
        if (book.bookType != "总览账本") {
            // This divider condition matches exactly when permissionMenuSection has at least one
            // row: every row needs a "管理员", managerRole or "合伙人". Otherwise the group below is
            // composed empty and no gap is drawn above it.
            if (book.bookRole == "管理员" || book.managerRole || book.bookRole == "合伙人") {
                SectionDivider()
            }
            SectionGroup {
                permissionMenuSection(book, onPermission, onDefaultAuthority, onCustomerPermission, onSetTip, lineColor, navigationPressedRoute, primaryTextColor, secondaryTextColor)
            }
            if (book.bookRole == "管理员" || book.managerRole) {
                SectionDivider()
                SectionGroup { autoBookSection(autoBookOpen, red, secondaryTextColor, navigationPressedRoute, onAutoBook, primaryTextColor) }
            }
        }
        // Board and export are shown for every role and book type. Bookset sync needs a type other
        // than "总览账本" and a "管理员" or "合伙人" role; managerRole alone is not enough. Transfer is
        // shown only to a "管理员".
        SectionDivider()
        SectionGroup { boardSection(navigationPressedRoute, onBoard, primaryTextColor, secondaryTextColor) }
        if (book.bookType != "总览账本" && (book.bookRole == "管理员" || book.bookRole == "合伙人")) {
            SectionDivider()
            SectionGroup { bookSetSyncSection(book, primaryTextColor, secondaryTextColor, navigationPressedRoute, onLinkBookset, lineColor, onSyncShop) }
        }
        SectionDivider()
        SectionGroup { exportSection(navigationPressedRoute, onExportBill, primaryTextColor, secondaryTextColor) }
        if (book.bookRole == "管理员") {
            SectionDivider()
            SectionGroup { transferSection(navigationPressedRoute, onTransferOwner, primaryTextColor, secondaryTextColor) }
        }
        // The label names the book and reads delete or leave by role, matching the wording of
        // onDeleteBookClick.
        DeleteBookButton(
            text = if (book.bookRole == "管理员") "删除【${book.bookName}】账本" else "退出【${book.bookName}】账本",
            redColor = red,
            cardBg = itemBackground,
            onClick = onDeleteBook
        )
        // 底部上拉时的弹性留白
        if (targetElasticOffset < 0.dp) {
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(-targetElasticOffset)
                    .background(pageBackground)
            )
        }
    }
}

private fun MutableState<Float>.readFloat(): Float = value
private fun MutableState<Float>.writeFloat(f: Float) { value = f }

@Composable
internal fun ColumnScope.bookNameAndContactSection(
    book: Book,
    onEditName: () -> Unit,
    primaryColor: Color,
    secondaryColor: Color,
    dividerColor: Color,
    contactColor: Color,
    route: String,
    onContacts: () -> Unit,
) {
    // Only "管理员" or a book with managerRole set can rename the book. The divider sits
    // inside this branch, so no stray divider is drawn above the contact row when the name row is
    // hidden.
    if (book.bookRole == "管理员" || book.managerRole) {
        SettingRow("修改账本名称", book.bookName, onClick = onEditName, itemTextColor = primaryColor, subTextColor = secondaryColor)
        DividerLine(dividerColor)
    }
    // The contact row is highlighted while the contacts route is pending, using a literal that
    // must equal ROUTE_CONTACTS.
    ContactRow(
        book,
        contactColor,
        primaryColor,
        secondaryColor,
        route == "pages/book/manage/contacts/contacts/contacts",
        onContacts,
    )
}

@Composable
internal fun ColumnScope.linksSection(
    route: String,
    onLinks: () -> Unit,
    primaryColor: Color,
    secondaryColor: Color,
) {
    // Highlighted while the links route is pending; the literal must equal ROUTE_LINKS.
    SettingRow("总账关联账本", navigationPressed = route == "pages/book/manage/links/links", onClick = onLinks, itemTextColor = primaryColor, subTextColor = secondaryColor)
}

@Composable
internal fun ColumnScope.closeAccountSection(
    route: String,
    onCloseAccount: () -> Unit,
    primaryColor: Color,
    secondaryColor: Color,
) {
    // Highlighted while the close-account route is pending; the literal must equal
    // ROUTE_CLOSE_ACCT.
    SettingRow("封账", navigationPressed = route == "pages/book/manage/close_acct/record/record", onClick = onCloseAccount, itemTextColor = primaryColor, subTextColor = secondaryColor)
}

@Composable
internal fun ColumnScope.permissionMenuSection(
    book: Book,
    onPermissions: () -> Unit,
    onCarAuthority: () -> Unit,
    onCustomerPermissions: () -> Unit,
    onTipPermissions: () -> Unit,
    dividerColor: Color,
    route: String,
    primaryColor: Color,
    secondaryColor: Color,
) {
    // Only the permission entries allowed for the current book role are shown
    val rows = mutableListOf<ManageMenuRow>()
    if (book.bookRole == "管理员" || book.managerRole) {
        rows += ManageMenuRow("账本成员权限", "pages/book/manage/permission/permission/permission", onPermissions)
    }
    // Example: a "合伙人" whose carAuthority reads true gets two rows, car authority and tip. Without
    // carAuthority only the tip row remains. A "管理员" or managerRole gets all four.
    if (book.bookRole == "管理员" || book.managerRole || (book.bookRole == "合伙人" && book.carAuthority.asBoolean())) {
        rows += ManageMenuRow("新上架车辆的默认员工权限", "pages/book/car/authority/authority", onCarAuthority)
    }
    if (book.bookRole == "管理员" || book.managerRole) {
        rows += ManageMenuRow("管理客户权限", "pages/book/customer/permission/permission", onCustomerPermissions)
    }
    if (book.bookRole == "管理员" || book.managerRole || book.bookRole == "合伙人") {
        rows += ManageMenuRow("车辆年检保险到期等提醒权限", "pages/book/manage/permission/tip/tip", onTipPermissions)
    }
    // A divider goes only between rows, never above the first, so a single row has no divider.
    rows.forEachIndexed { index, item ->
        if (index > 0) DividerLine(dividerColor)
        SettingRow(item.title, navigationPressed = route == item.route, onClick = item.onClick, itemTextColor = primaryColor, subTextColor = secondaryColor)
    }
}

@Composable
internal fun ColumnScope.autoBookSection(
    enabled: Boolean,
    enabledColor: Color,
    disabledColor: Color,
    route: String,
    onAutoBook: () -> Unit,
    textColor: Color,
) {
    // When enabled the row shows bold "已开启" in the enabled colour. Otherwise the trailing text is
    // empty, which SettingRow treats as absent, leaving only the arrow.
    SettingRow(
        title = "新上架车辆自动记账",
        trailingText = if (enabled) "已开启" else "",
        trailingColor = if (enabled) enabledColor else disabledColor,
        trailingFontSize = 15f,
        trailingFontWeight = if (enabled) FontWeight.Bold else FontWeight.Normal,
        navigationPressed = route == "pages/book/manage/autobook/autobook/autobook",
        onClick = onAutoBook,
        itemTextColor = textColor,
        subTextColor = disabledColor,
    )
}

@Composable
internal fun ColumnScope.boardSection(
    route: String,
    onBoard: () -> Unit,
    primaryColor: Color,
    secondaryColor: Color,
) {
    // Highlighted while the board route is pending; onBoard may check board permission before that
    // route is stored.
    SettingRow("发布账本公告", navigationPressed = route == "pages/book/manage/board/board", onClick = onBoard, itemTextColor = primaryColor, subTextColor = secondaryColor)
}

@Composable
internal fun ColumnScope.bookSetSyncSection(
    book: Book,
    primaryColor: Color,
    secondaryColor: Color,
    route: String,
    onLinkBookset: () -> Unit,
    dividerColor: Color,
    onSyncShop: () -> Unit,
) {
    // Shows the book's own bookset field; the row only reads it and never loads it.
    LinkBooksetRow(
        book.bookset,
        primaryColor,
        secondaryColor,
        route == "pages/book/manage/linkbookset/linkbookset",
        onLinkBookset,
    )
    DividerLine(dividerColor)
    SettingRow("账本同步店铺", navigationPressed = route == "pages/book/manage/sync_shop/sync_shop", onClick = onSyncShop, itemTextColor = primaryColor, subTextColor = secondaryColor)
}

@Composable
internal fun ColumnScope.exportSection(
    route: String,
    onExport: () -> Unit,
    primaryColor: Color,
    secondaryColor: Color,
) {
    // Highlighted while the export route is pending; the literal must equal ROUTE_EXPORT.
    SettingRow("导出账单", navigationPressed = route == "pages/book/manage/export/export/export", onClick = onExport, itemTextColor = primaryColor, subTextColor = secondaryColor)
}

@Composable
internal fun ColumnScope.transferSection(
    route: String,
    onTransfer: () -> Unit,
    primaryColor: Color,
    secondaryColor: Color,
) {
    // Highlighted while the transfer route is pending; the literal must equal ROUTE_TRANSFER.
    SettingRow("转让账本创建人身份", navigationPressed = route == "pages/book/manage/transfer/transfer", onClick = onTransfer, itemTextColor = primaryColor, subTextColor = secondaryColor)
}

// Card for the current book: a pressable book row with an optional
// manager count badge.
@Composable
private fun CurrentBookCard(
    book: Book,
    managerCount: Int,
    showManagerCount: Boolean,
    redColor: Color,
    topCardBg: Color,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 8.dp, end = 15.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (isPressed || navigationPressed) colorResource(R.color.color_pressed) else topCardBg)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // Uses the overview drawable when bookType equals the escaped literal, and the
                // plain book drawable otherwise.
                Image(
                    painter = painterResource(
                        if (book.bookType == "\u603b\u89c8\u8d26\u672c") R.drawable.book_overview else R.drawable.book
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(
                            start = 0.dp,
                            top = 0.dp,
                            end = 7.5.dp,
                            bottom = 0.dp
                        )
                        .width(29.dp)
                        .height(18.dp),
                    contentScale = ContentScale.Fit
                )

                // The name is capped at 260 dp on one line and ends with an ellipsis, so a long
                // name cannot push the arrow off the row.
                Text(
                    text = book.bookName,
                    fontSize = displayService.getFontSize(19f).sp,
                    color = redColor,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.widthIn(max = 260.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )

                Image(
                    painter = painterResource(R.drawable.book_down),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(
                            start = 7.5.dp,
                            top = 0.dp,
                            end = 0.dp,
                            bottom = 0.dp
                        )
                        .size(14.dp),
                    contentScale = ContentScale.Fit
                )
            }

            if (showManagerCount) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(17.5.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(17.5.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(R.drawable.count_bg),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.FillBounds
                        )
                        // The count sits on a stretched background image. includeFontPadding off
                        // and lineHeight equal to the font size keep the text centred in the 17.5
                        // dp strip.
                        Text(
                            text = "已管理账本账套总人数${managerCount}人",
                            modifier = Modifier.fillMaxSize().wrapContentHeight(Alignment.CenterVertically),
                            color = Color.White,
                            fontSize = displayService.getFontSize(12f).sp,
                            textAlign = TextAlign.Center,
                            lineHeight = displayService.getFontSize(12f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionGroup(
    content: @Composable ColumnScope.() -> Unit
) {
    // White container for one group of rows. Each group gets a white background of its own, so the
    // grey gaps from SectionDivider show between groups.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        content()
    }
}

@Composable
private fun SectionDivider(height: Int = 5) {
    // Grey gap between groups, 5 dp by default, in the same colour as the page background.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .background(colorResource(R.color.color_F0F0F0))
    )
}

@Composable
private fun DividerLine(color: Color) {
    // Indented 15 dp to line up with the row text, so it does not run under the row's left
    // padding.
    HorizontalDivider(
        modifier = Modifier.padding(start = 15.dp),
        thickness = 0.5.dp,
        color = color
    )
}

/** 顶部 TabRow */
@Composable
fun TabRowWithScrollableTabs(
    tabs: List<String>,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit
) {
    val scrollState = rememberScrollState()
    val selectedBgColor = colorResource(R.color.color_FF7700)
    val defaultBgColor = Color.Transparent
    val selectedTextColor = Color.White
    val defaultTextColor = colorResource(R.color.color_333333)

    // The indicator and divider are empty, so the selected tab is shown only by its orange pill
    // and white text. A tap reports the tab's index, and the caller must pass it back as
    // selectedIndex for the pill to move.
    ScrollableTabRow(
        selectedTabIndex = selectedIndex,
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState)
            .background(Color.White),
        edgePadding = 24.dp,
        containerColor = Color.Transparent,
        indicator = {},
        divider = {},
    ) {
        tabs.forEachIndexed { index, title ->
            val isSelected = selectedIndex == index
            Tab(
                selected = isSelected,
                onClick = { onTabSelected(index) },
                text = {
                    Box(
                        modifier = Modifier
                            .clip(shape = RoundedCornerShape(16.dp))
                            .background(if (isSelected) selectedBgColor else defaultBgColor)
                            .padding(
                                horizontal = 14.dp, vertical = 4.dp
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = title,
                            style = TextStyle(
                                fontSize = 8.sp,
                                color = if (isSelected) selectedTextColor else defaultTextColor
                            )
                        )
                    }
                },
                modifier = Modifier
                    .height(45.dp)
            )
        }
    }
}

@Composable
private fun SettingRow(
    title: String,
    trailingText: String = "",
    trailingColor: Color? = null,
    trailingFontSize: Float = 12f,
    trailingFontWeight: FontWeight = FontWeight.Normal,
    navigationPressed: Boolean = false,
    onClick: () -> Unit,
    itemTextColor: Color,
    subTextColor: Color
) {
    // Keyed on title, so a different row composed in the same slot gets its own interaction source
    // and does not inherit a press.
    val interaction = remember(title) { MutableInteractionSource() }
    val isPressed by interaction.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(53.dp)
            .background(colorResource(if (isPressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick
            )
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = itemTextColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Row(
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Blank text hides the trailing label and its padding, and the arrow stays at the
            // right edge. A null trailingColor falls back to subTextColor.
            if (trailingText.isNotBlank()) {
                Text(
                    text = trailingText,
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .widthIn(max = 225.dp),
                    color = trailingColor ?: subTextColor,
                    fontSize = getDisplayService().getFontSize(trailingFontSize).sp,
                    fontWeight = trailingFontWeight,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            ArrowRight(subTextColor)
        }
    }
}

@Composable
private fun ArrowRight(arrowColor: Color) {
    // Both branches tint the whole arrow in arrowColor: on SDK 29 and above with an SrcIn blend
    // filter, below it with ColorFilter.tint.
    val colorFilter = if (SDK_INT >= 29) {
        BlendModeColorFilter(arrowColor, BlendMode.SrcIn)
    } else {
        @Suppress("DEPRECATION")
        ColorFilter.tint(arrowColor)
    }
    Image(
        painter = painterResource(R.drawable.ic_arrow_right),
        contentDescription = null,
        modifier = Modifier.size(12.dp),
        contentScale = ContentScale.Fit,
        colorFilter = colorFilter
    )
}

/**
 * Maps each reading theme to its background colour resource, with Light and EyeCare sharing white.
 * These mappings are when expressions with no else branch, so a new ReadThemeStyle value will not
 * compile until it is mapped here and in the two below.
 */
private fun ReadThemeStyle.bookBackgroundColorRes(): Int = when (this) {
    ReadThemeStyle.Sepia -> R.color.color_EADDC7
    ReadThemeStyle.UltraLow -> R.color.color_1A1A1A
    ReadThemeStyle.Night -> R.color.background_night
    ReadThemeStyle.Light, ReadThemeStyle.EyeCare -> R.color.color_FFFFFF
}
/**
 * Primary text colour per theme; Light and EyeCare share one resource.
 */
private fun ReadThemeStyle.bookPrimaryTextColorRes(): Int = when (this) {
    ReadThemeStyle.UltraLow -> R.color.color_66FFFFFF
    ReadThemeStyle.Sepia -> R.color.color_554C3D
    ReadThemeStyle.Night -> R.color.color_d1f10
    ReadThemeStyle.Light, ReadThemeStyle.EyeCare -> R.color.color_222222
}
/**
 * Secondary text colour per theme; Light and EyeCare share one resource.
 */
private fun ReadThemeStyle.bookSecondaryTextColorRes(): Int = when (this) {
    ReadThemeStyle.UltraLow -> R.color.color_33FFFFFF
    ReadThemeStyle.Sepia -> R.color.color_A39481
    ReadThemeStyle.Night -> R.color.color_626F6F
    ReadThemeStyle.Light, ReadThemeStyle.EyeCare -> R.color.color_707175
}

// Draws the member-management row of a book: its label, member count, owner name, phone and arrow.
@Composable
private fun ContactRow(
    book: Book,
    redColor: Color,
    itemTextColor: Color,
    subTextColor: Color,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState().value

    // Highlighted during a touch or while the contacts route is pending, like SettingRow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(53.dp)
            .background(colorResource(if (isPressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(start = 15.dp, end = 15.dp, top = 0.dp, bottom = 0.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "管理账本成员",
                color = itemTextColor,
                fontSize = getDisplayService().getFontSize(15f).sp
            )
            Box(
                modifier = Modifier
                    .padding(start = 5.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(redColor)
                    .height(15.dp)
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "${book.contactCount}人",
                    modifier = Modifier.wrapContentHeight(Alignment.CenterVertically),
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(10f).sp
                )
            }
        }
        // The right-hand group takes the remaining width and the owner details are capped at 190
        // dp, so long text is ellipsized before the arrow. A null owner shows an empty name and
        // phone through orEmpty.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier
                    .padding(start = 10.dp, end = 10.dp)
                    .widthIn(max = 190.dp),
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = "账本创建人：${book.owner?.nickname.orEmpty()}",
                    color = subTextColor,
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    lineHeight = getDisplayService().getFontSize(13f).sp,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
                Text(
                    text = book.owner?.phone.orEmpty(),
                    color = subTextColor,
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    lineHeight = getDisplayService().getFontSize(13f).sp,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
            }
            ArrowRight(subTextColor)
        }
    }
}

// ─── 关联账套 ─────────────────────────────────────────────────────────

@Composable
private fun LinkBooksetRow(
    link: BooksetLink?,
    itemTextColor: Color,
    subTextColor: Color,
    navigationPressed: Boolean,
    onClick: () -> Unit,
) {
    val itemInteraction = remember { MutableInteractionSource() }
    val itemPressed by itemInteraction.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(53.dp)
            .background(colorResource(if (itemPressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(
                interactionSource = itemInteraction,
                indication = null,
                onClick = onClick
            )
            .padding(start = 15.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = "关联账套",
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = itemTextColor,
            modifier = Modifier.weight(1f)
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A link counts only when non-null with a positive bsId; otherwise the row shows "未关联"
            // and no icon. That matches getLinkBookset, which returns null for a non-positive
            // bsId.
            if (link != null && link.bsId > 0) {
                Image(
                    painter = painterResource(R.drawable.link),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 0.dp, top = 0.dp, end = 5.dp, bottom = 0.dp)
                        .size(17.5.dp),
                    contentScale = ContentScale.Fit
                )
            }
            Text(
                text = if (link != null && link.bsId > 0) link.booksetName else "未关联",
                fontSize = getDisplayService().getFontSize(15f).sp,
                color = subTextColor,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier
                    .padding(start = 0.dp, top = 0.dp, end = 10.dp, bottom = 0.dp)
                    .widthIn(max = 225.dp)
            )
            ArrowRight(subTextColor)
        }
    }
}


// ─── 危险操作按钮 ─────────────────────────────────────────────────────

@Composable
private fun DeleteBookButton(
    text: String,
    redColor: Color,
    cardBg: Color,
    onClick: () -> Unit
) {
    val itemInteraction = remember { MutableInteractionSource() }
    val pressed by itemInteraction.collectIsPressedAsState()
    // The padding comes before the background, so the 15 dp above and the 100 dp below stay in the
    // page colour and only the 50 dp band is the button. Unlike the other rows, it highlights only
    // during a touch, since no route is pending for it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 15.dp, end = 0.dp, bottom = 100.dp)
            .height(50.dp)
            .background(if (pressed) colorResource(R.color.color_pressed) else cardBg)
            .clickable(
                interactionSource = itemInteraction,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = redColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
