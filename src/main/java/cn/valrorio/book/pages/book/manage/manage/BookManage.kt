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
import androidx.lifecycle.ProcessLifecycleOwner
import cn.valrorio.book.services.BookPermissionService
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.utils.Logger
import kotlin.math.max
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

private const val DELETE_BOOK_API = "accountBook/delete/book"
private const val GET_AUTOBOOK_API = "autobook/getItems"
private const val GET_BOOK_API = "accountBook/getBook"
private const val GET_LINK_BOOKSET_API = "finance/bookset/linkbookset/get"
private const val MODIFY_BOOK_NAME_API = "accountBook/modify/name"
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
    val permissionService = remember { BookPermissionService.getInstance() }

    // 状态管理
    val book = remember { mutableStateOf(bookManagerService.book.copySafe()) }
    val autoBookOpen = remember { mutableStateOf(false) }
    val managerCount = remember { mutableIntStateOf(1) }
    val resumeTick = remember { mutableIntStateOf(0) }
    // Keyed on params, so a new params map resets the pending route and the request counter.
    val pressedRoutePending = remember(params) { mutableStateOf("") }
    val navigationRequestId = remember(params) { mutableLongStateOf(0L) }
    val runtimeUserId = userService.runtimeUserId
    // The scroll position is cached per user and book. For example, user 7 with book 42 gives the
    // key "7:42".
    val scrollPositionKey = remember(runtimeUserId, book.value.bookId) {
        "$runtimeUserId:${book.value.bookId}"
    }
    // key() rebuilds the scroll state when user or book changes, so it starts from that key's
    // cached offset instead of carrying the old one over.
    val scrollState = key(scrollPositionKey) {
        rememberScrollState(BookManageScrollCache.read(scrollPositionKey))
    }
    // 页面回到前台时递增计数，触发数据重新加载
    DisposableEffect(Unit) {
        // This observes the process lifecycle, so ON_RESUME fires when the app returns to the
        // foreground, not on in-app returns to this page.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The new tick value restarts the LaunchedEffect on params and resumeTick, which
                // reloads the data.
                resumeTick.intValue += 1
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
    LaunchedEffect(scrollState, scrollPositionKey) {
        snapshotFlow { scrollState.value }
            .distinctUntilChanged()
            .collect { scroll ->
                BookManageScrollCache.save(scrollPositionKey, scroll)
            }
    }
    DisposableEffect(scrollState, scrollPositionKey) {
        onDispose {
            // 离开页面时作废尚未执行的导航请求
            navigationRequestId.longValue += 1L
            pressedRoutePending.value = ""
            // Saves the final position, which the collector may not have seen before disposal.
            BookManageScrollCache.save(scrollPositionKey, scrollState.value)
        }
    }

    suspend fun refreshManager() {
        val bookId = book.value.bookId
        // A bookId of 0 or less means there is no remote book to query.
        if (bookId <= 0L) {
            managerCount.value = 1
            return
        }
        val remoteManagerCount = runCatching {
            val response = permissionService.getManagers(bookId, showLoading = false)
            val managers = if (response.isSuccess) {
                response.requireData()
            } else {
                null
            }
            managers ?: emptyList()
        }.getOrDefault(emptyList()).size
        // The count is never below 1. A failed request or an empty list gives 1, and 3 managers
        // give 3.
        managerCount.value = max(remoteManagerCount, 1)
    }

    suspend fun refreshBook() {
        val bookId = book.value.bookId
        if (bookId <= 0L) {
            val runtimeBook = bookManagerService.book.copySafe()
            book.value = runtimeBook
            logger.debug("账本信息加载: $runtimeBook")
            return
        }
        val remoteBook = runCatching {
            val response = httpRequest(
                url = GET_BOOK_API,
                data = mapOf("bookId" to bookId),
                showLoading = false
            )
            val bookMap = if (response.isSuccess) {
                response.requireData()
            } else {
                null
            }
            if (bookMap == null) {
                null
            } else {
                val cachedBook = book.value
                // Fields that are missing or of another type keep the cached value.
                Book(
                    bookId = bookId,
                    bookName = bookMap["bookName"] as? String ?: cachedBook.bookName,
                    user = bookMap["user"] as? Long ?: cachedBook.user,
                    bkType = (bookMap["bkType"] as? Number)?.toInt() ?: cachedBook.bkType,
                    avatar = bookMap["avatar"] as? String ?: cachedBook.avatar,
                    shareId = bookMap["shareId"] as? String ?: cachedBook.shareId,
                    createTime = (bookMap["createTime"] as? Number)?.toLong() ?: cachedBook.createTime,
                    statistics = (bookMap["statistics"] as? Number)?.toInt() ?: cachedBook.statistics,
                    money = when (val money = bookMap["money"]) {
                        is Number -> money.toDouble()
                        is String -> money.toDoubleOrNull() ?: cachedBook.money
                        else -> cachedBook.money
                    }
                )
            }
        }.getOrNull()
        if (remoteBook != null) {
            book.value = remoteBook
            logger.debug("账本信息加载: $remoteBook")
        } else {
            val runtimeBook = bookManagerService.book.copySafe()
            book.value = runtimeBook
            logger.debug("账本信息加载: $runtimeBook")
        }
    }

    suspend fun refreshAutoBook() {
        val bookId = book.value.bookId
        if (bookId <= 0L) {
            autoBookOpen.value = false
            return
        }
        // Auto booking counts as open if any returned AutoBook has openTiming set. Errors and
        // non-success responses give false.
        autoBookOpen.value = runCatching {
            val response = httpRequest(
                url = GET_AUTOBOOK_API,
                data = mapOf("bookId" to bookId),
                showLoading = false
            )
            val items = if (response.isSuccess) {
                response.requireData()
            } else {
                null
            }
            items?.any { item -> item is AutoBook && item.openTiming } ?: false
        }.getOrElse {
            logger.warn("检查自动记账状态: ${it.message}")
            false
        }
    }

    // 加载账本信息
    suspend fun loadBookData() {
        // refreshBook runs first because the other two read book.value.bookId, which it may
        // replace with the runtime book.
        refreshBook()
        refreshManager()
        refreshAutoBook()
    }

    LaunchedEffect(params, resumeTick.value) {
        loadBookData()
    }

    fun navigate(routePath: String, params: Map<String, Any> = emptyMap()) {
        // Only one navigation runs at a time. Taps are ignored while a route is pending, until the
        // launched request finishes or the page is disposed.
        if (pressedRoutePending.value.isNotEmpty()) return
        // The scroll position is captured only for a BOOK_MANAGE route and only on the first
        // request since params changed, because the id is still 0 then.
        val requestScrollPosition = if (
            routePath == AppRoutes.BOOK_MANAGE &&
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
            yield()
            // yield() lets disposal or a newer request bump the id before this runs. If the id
            // changed, this navigation is dropped.
            if (navigationRequestId.longValue != requestId) return@launch
            requestScrollPosition?.let { scrollPosition ->
                BookManageScrollCache.save(scrollPositionKey, scrollPosition)
            }
            try {
                onNavigate(routePath, params)
            } finally {
                // A newer request or disposal owns the pending flag, so only the matching request
                // clears it.
                if (navigationRequestId.longValue == requestId) {
                    pressedRoutePending.value = ""
                }
            }
        }
    }

    fun onBookNameClick() {
        val currentBook = book.value
        if (currentBook.bookId <= 0L) return
        scope.launch {
            logger.debug("修改账本名称: ${currentBook.bookName}, 管理员数量: ${managerCount.value}")
        }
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

    fun onAutoBookClick() {
        logger.debug("自动记账状态: ${autoBookOpen.value}")
        navigate(ROUTE_AUTOBOOK, mapOf("bookId" to book.value.bookId))
    }

    fun onBoardClick() {
        // bookId is read before the launch, so the manager check and the route use the same book.
        val bookId = book.value.bookId
        scope.launch {
            // The manager lookup is only logged. Navigation always proceeds, through navigate's
            // pending guard.
            val managers = runCatching {
                permissionService.getManagers(bookId, showLoading = false)
            }.getOrNull()
            logger.debug("看板权限: ${managers?.isSuccess}")
            navigate(ROUTE_BOARD, mapOf("bookId" to bookId))
        }
    }

    fun onLinkBookset() {
        navigate(ROUTE_LINK_BOOKSET, mapOf("bookId" to book.value.bookId))
    }

    fun onDeleteBookClick() {
        val bookId = book.value.bookId
        scope.launch {
            val deleted = runCatching {
                httpRequest(
                    url = DELETE_BOOK_API,
                    data = mapOf("bookId" to bookId),
                    showLoading = true
                ).isSuccess
            }.getOrElse {
                logger.warn("删除账本: ${it.message}")
                false
            }
            // The page is left only after a successful delete. Failures are logged and the page
            // stays.
            if (deleted) {
                onBack()
            }
        }
    }

    // VIP holds only when the status equals this exact text.
    val isVip = userService.user.vip.status == "已开通"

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
        { navigate(ROUTE_CUSTOMER_PERMISSION, mapOf("bookId" to book.value.bookId)) },
        { navigate(ROUTE_LINKS, mapOf("bookId" to book.value.bookId)) },
        ::onPermissionClick,
        ::onDefaultAuthorityClick,
        { navigate(ROUTE_PERMISSION_TIP) },
        { navigate(ROUTE_SYNC_SHOP) },
        ::onAutoBookClick,
        ::onBoardClick,
        ::onLinkBookset,
        { navigate(ROUTE_EXPORT, mapOf("bookId" to book.value.bookId)) },
        { navigate(ROUTE_CLOSE_ACCT, mapOf("bookId" to book.value.bookId)) },
        { navigate(ROUTE_TRANSFER, mapOf("bookId" to book.value.bookId)) },
        ::onDeleteBookClick,
    )
}
