/*
 * Supports the book management page: suspend loaders fill the page's book, manager count and
 * auto-book flag, a scrolling column shows settings sections chosen by book type and role, and row
 * handlers check permissions and then navigate. The loaders fall back instead of failing: a book
 * id of zero or less, or a failed request, leads to the runtime book, a manager count of one or an
 * auto-book flag of false. Navigation goes through navigateFromRow, which saves the scroll
 * position, marks the pressed route and stores a request id. While that id is non-zero, further
 * taps are dropped, until routeTransitionEffect receives the finished event carrying the same id
 * and resets both values.
 */
package cn.valrorio.book.pages.book.manage.manage

// Another version of the book manage page, moved out of BookManage.kt unchanged and left out of the
// build: BookManagePage's own loaders (a book model with user/bkType/avatar/money, httpRequest,
// getManagers, AutoBook: no file holds them) and the BookManageContent body built from
// LabelListCell/BookSet/SectionItemRow rows (no file holds them). The page loads through
// loadBookData and draws the existing sections instead.

// Local functions of BookManagePage:
    suspend fun refreshManager() {
        // A book id of zero or less means there is no book to ask about, so the request is skipped
        // and the count is set to one.
        val bookId = book.value.bookId
        if (bookId <= 0L) {
            managerCount.value = 1
            return
        }
        // A thrown error, an unsuccessful response and null data all become an empty list, so the
        // count then drops to 1 through the max below.
        val remoteManagerCount = runCatching {
            val response = permissionService.getManagers(bookId, showLoading = false)
            val managers = if (response.isSuccess) {
                response.requireData()
            } else {
                null
            }
            managers ?: emptyList()
        }.getOrDefault(emptyList()).size
        // The count never goes below one: 0 managers from the server shows 1, while 3 shows 3.
        managerCount.value = max(remoteManagerCount, 1)
    }

    suspend fun refreshBook() {
        val bookId = book.value.bookId
        // With no positive id there is nothing to fetch, so the page shows a copy of the book held
        // by bookManagerService.
        if (bookId <= 0L) {
            val runtimeBook = bookManagerService.book.copySafe()
            book.value = runtimeBook
            logger.debug("账本信息加载: $runtimeBook")
            return
        }
        // Any thrown error inside this block becomes null through getOrNull, and the runtime book
        // is used further down.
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
                // Each field falls back to the value already in book.value when it is missing or
                // has an unexpected type. user only matches a boxed Long, so an Int holding the
                // same number keeps the cached user. money accepts a number or a numeric string:
                // "12.5" becomes 12.5, while "abc" or null keep the cached amount.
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
        // null here covers a thrown error, an unsuccessful response and null data alike; in each
        // of these cases the runtime book is shown instead.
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
        // Without a positive id the flag is simply set to false, and no request is made.
        if (bookId <= 0L) {
            autoBookOpen.value = false
            return
        }
        // The flag is true only when the response succeeds and at least one item is an AutoBook
        // with openTiming set; an exception is logged as a warning and counts as false.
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
            // Items of any other type are skipped rather than making the check fail, and null data
            // yields false.
            items?.any { item -> item is AutoBook && item.openTiming } ?: false
        }.getOrElse {
            logger.warn("检查自动记账状态: ${it.message}")
            false
        }
    }

    // 加载账本信息
    suspend fun loadBookData() {
        // The book must load first, because the manager and auto-book loaders read bookId from
        // book.value after refreshBook has replaced it.
        refreshBook()
        refreshManager()
        refreshAutoBook()
    }

/**
 * Draws the settings page from plain values and callbacks. Which sections appear depends on the
 * book type, bookRole, managerRole, acctClosed and whether navigationPressedRoute equals the books
 * route.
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
    // The stretch is capped at 90dp converted to pixels, for example 270px at density 3.
    val maxElasticOffsetPx = with(density) { 90.dp.toPx() }
    // Holds the raw stretch in pixels: it is positive when the page is pulled down at the top and
    // negative when pulled up at the bottom.
    var elasticOffset by remember { mutableStateOf(0f) }
    // Springs toward elasticOffset, so setting the offset to 0 animates the gap closed instead of
    // snapping it shut.
    val animatedElasticOffset by animateFloatAsState(
        targetValue = elasticOffset,
        animationSpec = spring(),
        label = "BookManageElasticOffset"
    )
    val targetElasticOffset = with(density) { animatedElasticOffset.toDp() }
    // 下拉超过顶部或上拉超过底部时，整页内容产生轻微弹性位移。
    val elasticScrollConnection = remember(maxElasticOffsetPx, scrollState) {
        // The connection is only rebuilt when the cap or the scroll state changes; it reads and
        // writes elasticOffset through the remembered state.
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // This runs before the column scrolls. While a stretch exists, a drag back toward
                // zero shrinks the stretch first and is consumed, so the content does not scroll
                // until the gap has closed.
                if (source == NestedScrollSource.UserInput && elasticOffset != 0f) {
                    val isReturningToCenter = (elasticOffset > 0f && available.y < 0f) ||
                        (elasticOffset < 0f && available.y > 0f)
                    if (isReturningToCenter) {
                        // Consumption is clamped so the stretch stops exactly at zero. For
                        // example, with an offset of 30 and a drag of -50, only -30 is consumed,
                        // leaving an offset of 0 and passing -20 on to the scroll.
                        val consumedY = if (elasticOffset > 0f) {
                            available.y.coerceAtLeast(-elasticOffset)
                        } else {
                            available.y.coerceAtMost(-elasticOffset)
                        }
                        elasticOffset = (elasticOffset + consumedY)
                            .coerceIn(-maxElasticOffsetPx, maxElasticOffsetPx)
                        return Offset(0f, consumedY)
                    }
                    // A drag that pulls further away from zero is not handled here; onPostScroll
                    // handles it once the scroll has used what it can.
                    return Offset.Zero
                }
                return Offset.Zero
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // Only user drags are handled; other sources, such as programmatic or fling
                // scrolls, never stretch the page.
                if (source == NestedScrollSource.UserInput) {
                    // The top edge means a scroll value of 0 with a downward pull, and the bottom
                    // edge means a value at maxValue with an upward pull.
                    val pulledAtTop = scrollState.value == 0 && available.y > 0f
                    val pulledAtBottom = scrollState.value == scrollState.maxValue && available.y < 0f
                    if (pulledAtTop || pulledAtBottom) {
                        // The gap grows by 0.45 of the leftover drag, up to the cap: a 100px
                        // leftover pull adds 45px. The whole leftover is reported as consumed.
                        elasticOffset = (elasticOffset + available.y * 0.45f)
                            .coerceIn(-maxElasticOffsetPx, maxElasticOffsetPx)
                        return Offset(0f, available.y)
                    }
                    return Offset.Zero
                }
                return Offset.Zero
            }

            /**
             * A fling that starts while the page is stretched clears the stretch and consumes all
             * of the fling's vertical velocity, so the content springs back instead of flinging.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (elasticOffset != 0f) {
                    elasticOffset = 0f
                    return Velocity(0f, available.y)
                }
                return Velocity.Zero
            }

            /**
             * Clears any stretch that remains after a fling has finished.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                elasticOffset = 0f
                return Velocity.Zero
            }
        }
    }
    // nestedScroll is applied before verticalScroll, so the connection takes part in the scroll
    // events this column produces.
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
            // The height follows the animated value, so the gap shrinks smoothly after it is
            // released.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(targetElasticOffset)
                    .background(itemBackground)
            )
        }
        // selectBooksPressed is true only while the books route is the pressed route.
        CurrentBookCard(
            book = book,
            managerCount = managerCount,
            autoBookOpen = book.bookRole == "管理员" && userVipOpened,
            red = red,
            currentBookBackground = currentBookBackground,
            selectBooksPressed = navigationPressedRoute == "pages/book/manage/books/books",
            onClick = onSelectBook
        )
        // 通用：账本权限部分
        SectionGroup {
            // Overview books and other book types get different labels on this first row, but both
            // call onBookName.
            LabelListCell(
                if (book.bookType == "总览账本") "传递权限" else "权限设置",
                onBookName,
                textColor = primaryTextColor,
                arrowColor = secondaryTextColor,
                bottomLineColor = lineColor,
                bottomLineWidth = 1.dp
            )

            BookSet(
                1,
                "客服权限设置",
                arrowColor = secondaryTextColor,
                checkTextColor = red,
                onClick = onBookName
            )
            // Several rows in this page appear only while the pressed route is the books page, so
            // they show and hide as a navigation to that page starts and ends.
            if (navigationPressedRoute == "pages/book/manage/books/books") {
                LabelListCell(
                    label1 = "添加合伙人",
                    onClick = onBookContact,
                    textColor = primaryTextColor,
                    arrowColor = secondaryTextColor
                )
            }

        }
        // 总览账本：关联账本
        if (book.bookType == "总览账本" && (book.bookRole == "管理员" || book.managerRole)) {
            // This section is shown for overview books only, and only to the admin role or when
            // managerRole is set.
            SectionDivider()
            SectionGroup {
                // 关联账本
                LabelListCell(
                    label1 = "关联账本",
                    onClick = onBookLinks,
                    textColor = primaryTextColor,
                    arrowColor = secondaryTextColor
                )
            }
        }
        // 显示账本的结束和关闭
        if (book.bookType != "总览账本" && (book.bookRole == "管理员" || book.acctClosed)) {
            // Closing is offered on non-overview books to the admin role, or whenever acctClosed
            // is set.
            SectionDivider()
            SectionGroup {
                LabelListCell(
                    label1 = "关闭账本",
                    onClick = onCloseAcct,
                    textColor = primaryTextColor,
                    arrowColor = secondaryTextColor
                )
            }
        }
        // 非总览账本：记账、查账
        if (book.bookType != "总览账本") {
            // The divider above the permission group appears only for admin, manager or partner
            // roles; for other roles the group follows the previous section with no divider.
            if (book.bookRole == "管理员" || book.managerRole || book.bookRole == "合伙人") {
                SectionDivider()
            }
            // 记账/查账权限
            SectionGroup {
                LabelListCell(
                    "记账/查帐权限",
                    onPermission,
                    textColor = primaryTextColor,
                    arrowColor = secondaryTextColor,
                    bottomLineColor = lineColor,
                    bottomLineWidth = 1.dp
                )

                if (navigationPressedRoute == "pages/book/manage/books/books") {
                    BookSet(
                        2,
                        "默认权限设置",
                        arrowColor = secondaryTextColor,
                        checkTextColor = primaryTextColor,
                        onClick = onDefaultAuthority
                    )
                    BookSet(
                        3,
                        "扫码记账\n设置",
                        arrowColor = secondaryTextColor,
                        checkTextColor = primaryTextColor,
                        onClick = onCustomerPermission
                    )
                    BookSet(
                        4,
                        "消息提醒设置",
                        arrowColor = secondaryTextColor,
                        checkTextColor = primaryTextColor,
                        onClick = onSetTip
                    )
                }
            }
            // 自动记账
            if (book.bookRole == "管理员" || book.managerRole) {
                // This section is only for admins or managers. The switch shows autoBookOpen, is
                // enabled only while the books route is pressed, and calls onAutoBook whatever new
                // value it reports.
                SectionDivider()
                SectionGroup {
                    SectionItemRow(
                        title = "自动记账",
                        label = "(VIP开通后使用)",
                        checked = autoBookOpen,
                        activeColor = red,
                        borderColor = secondaryTextColor,
                        emptyColor = Color.White,
                        enabled = navigationPressedRoute == "pages/book/manage/books/books",
                        onCheckedChange = { onAutoBook() },
                        showLine = false
                    )
                }
            }
        }
        // 公告栏模块
        SectionDivider()
        SectionGroup {
            // 公告栏
            LabelListCell(
                label1 = "公告栏",

                onClick = onBoard,
                textColor = primaryTextColor,
                arrowColor = secondaryTextColor
            )
            // The voice setting row is always unchecked and disabled here.
            if (navigationPressedRoute == "pages/book/manage/books/books") {
                // 语音账本设置
                SectionItemRow(
                    title = "语音记账设置",
                    label = "(填写语音密钥，开启一键语音记账）",
                    checked = false,
                    activeColor = primaryTextColor,
                    borderColor = secondaryTextColor,
                    emptyColor = Color.White,
                    enabled = false
                )
            }
        }
        // 合伙人授权账本集
        if (book.bookType != "总览账本") {
            // Shown on non-overview books to the admin or partner role only.
            if (book.bookRole == "管理员" || book.bookRole == "合伙人") {
                SectionDivider()
                SectionGroup {
                    LabelListCell(
                        label1 = "合伙人授权账本集设置(已授权0本)",
                        onClick = onLinkBookset,
                        textColor = primaryTextColor,
                        arrowColor = secondaryTextColor,
                        bottomLineColor = lineColor,
                        bottomLineWidth = 1.dp
                    )
                    if (navigationPressedRoute == "pages/book/manage/books/books") {
                        // The switch always draws unchecked, and changing it only calls
                        // onSyncShop.
                        SectionItemRow(
                            title = "\u6e90\u8d26\u672c\u5386\u53f2\u540c\u6b65",
                            label = "(合伙人策略填充，协助贵同步进来)",
                            checked = false,
                            activeColor = primaryTextColor,
                            emptyColor = Color.White,
                            borderColor = lineColor,
                            onCheckedChange = { onSyncShop() }
                        )
                    }
                }
            }
        }
        // 导出账单
        SectionDivider()
        SectionGroup {
            LabelListCell(
                label1 = "导出账单记录",
                onClick = onExportBill,
                textColor = primaryTextColor,
                arrowColor = secondaryTextColor
            )
        }
        // 管理员可转让账本
        if (book.bookRole == "管理员")
            // This line and the next test the same role, so the divider and the transfer section
            // always appear or disappear together.
            SectionDivider()
        if (book.bookRole == "管理员")
            SectionGroup {
                LabelListCell(
                    label1 = "转让账本给他人",
                    onClick = onTransferOwner,
                    textColor = primaryTextColor,
                    arrowColor = secondaryTextColor
                )
            }
        // 底部红色行
        DeleteBookButton(
            label = if (book.bookRole == "管理员") "删除【${book.bookName}】账本" else "退出【${book.bookName}】账本",
            red = red,
            itemBackground = itemBackground,
            onClick = onDeleteBook
        )
        // 底部上拉时的弹性留白
        if (targetElasticOffset < 0.dp) {
            // The gap height is the negated offset, so an offset of -20dp gives a 20dp spacer.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(-targetElasticOffset)
                    .background(pageBackground)
            )
        }
    }
}

// Row handlers of the other version (navigateFromRow with a route-transition id that only
// routeTransitionEffect clears, through MiniAppRouteTransition, which no file holds):
// Navigates after two frames, unless another request has replaced this one in the meantime.
private fun navigateFromRow(
    cacheKey: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    requestIdState: MutableLongState,
    routeState: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    route: String,
    routeParams: Map<String, Any?> = emptyMap()
) {
    // Only one navigation can run at a time: a non-zero id means an earlier request has not
    // finished its transition, so this tap is ignored.
    if (getRequestId(requestIdState) != 0L) return
    // Saves the current scroll position under cacheKey before the route changes.
    BookManageScrollCache.update(cacheKey, scrollState.value)
    // The time-based id separates this request from any earlier one when the ids are compared
    // later.
    val requestId = System.nanoTime()
    setRouteState(routeState, route)
    setRequestId(requestIdState, requestId)
    scope.launch {
        // The two frame waits mean the pressed route set above has been composed before onNavigate
        // runs.
        withFrameNanos { }
        withFrameNanos { }
        if (getRequestId(requestIdState) != requestId) return@launch
        // The id travels with the route parameters under __routeTransitionRequestId, so the
        // finished-transition event can be matched back to this request.
        onNavigate(route, routeParams + ("__routeTransitionRequestId" to requestId))
    }
}


/**
 * Shows a notice with a single button; the result is neither awaited nor read.
 */
private fun showNoPermissionModal() {
    Uni.showModal(
        title = "提示",
        content = "您暂无权限管理账本成员！如有需要请联系账本管理员给您开通添加或查看个人档案权限。",
        showCancel = false,
        confirmText = "确定"
    )
}

private fun onBookContactClick(
    book: MutableState<Book>,
    pressedRoute: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    navigationRequestId: MutableLongState,
    pressedRouteState: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Access is allowed when any one of these holds: the role equals BookRolePermission,
    // managerRole, getDoc or addMember. If none holds, the modal is shown and no navigation
    // happens.
    if (currentBook(book).bookRole != BookRolePermission &&
        !currentBook(book).managerRole &&
        !currentBook(book).getDoc &&
        !currentBook(book).addMember
    ) {
        showNoPermissionModal()
        return
    }

    navigateFromRow(
        pressedRoute,
        scrollState,
        scope,
        navigationRequestId,
        pressedRouteState,
        onNavigate,
        "pages/book/manage/contacts/contacts/contacts",
        mapOf("bookId" to currentBook(book).bookId)
    )
}

private fun onPermissionClick(
    pressedRoute: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    navigationRequestId: MutableLongState,
    pressedRouteState: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // No permission check is made here; the guard inside navigateFromRow is the only gate.
    navigateFromRow(
        pressedRoute,
        scrollState,
        scope,
        navigationRequestId,
        pressedRouteState,
        onNavigate,
        "pages/book/manage/permission/permission/permission"
    )
}

private fun onDefaultAuthorityClick(
    book: MutableState<Book>,
    pressedRoute: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    navigationRequestId: MutableLongState,
    pressedRouteState: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // The current book goes along as a route map together with a fixed type value.
    navigateFromRow(
        pressedRoute,
        scrollState,
        scope,
        navigationRequestId,
        pressedRouteState,
        onNavigate,
        "pages/book/car/authority/authority",
        mapOf(
            "book" to currentBook(book).toRouteMap(),
            "type" to "默认"
        )
    )
}

private fun onAutoBookClick(
    scope: CoroutineScope,
    navigationRequestId: MutableLongState,
    pressedRouteState: MutableState<String>,
    logger: Logger,
    book: MutableState<Book>,
    autoBookOpen: MutableState<Boolean>,
    pressedRoute: String,
    scrollState: ScrollState,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // This check runs before the pressed route is marked, so a tap during another navigation
    // changes no state.
    if (navigationRequestId.value != 0L) return

    // The row is marked as pressed before the status request, so it stays highlighted while
    // loading is shown.
    pressedRouteState.value = AutoBookNavigationRoute

    scope.launch {
        Uni.showLoading()
        try {
            val bookId = currentBook(book).bookId
            // The auto-book flag is refreshed first, and navigation only happens if that call does
            // not throw.
            loadAutoBookStatus(logger, autoBookOpen, bookId)
            navigateFromRow(
                pressedRoute,
                scrollState,
                scope,
                navigationRequestId,
                pressedRouteState,
                onNavigate,
                AutoBookNavigationRoute
            )
        } catch (e: Throwable) {
            // On failure, the pressed mark is cleared so the row can be tapped again; the finally
            // block hides the loading indicator on both paths.
            setPressedRoute(pressedRouteState, "")
            logger.error("[BookManage] open autobook error", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
        }
    }
}

// Helpers of the book manage page: board and link navigation, deleting or leaving a book,
// and the book-change and route-transition effects.
// Declared elsewhere:
//   fun selectedBook(state: MutableState<Book>): Book
//   fun navigateFromRow(key: String, scrollState: ScrollState, scope: CoroutineScope, requestId: MutableLongState, pressedRoute: MutableState<String>, onNavigate: (String, Map<String, Any?>) -> Unit, route: String, params: Map<String, Any?>? = null)
//   fun responseCode(map: Map<String, Any?>): Int
//   fun responseMsg(map: Map<String, Any?>, defaultValue: String): String
//   fun asTransitionRequestId(value: Any?): Long

private fun onBoardClick(
    scope: kotlinx.coroutines.CoroutineScope,
    transitionRequestId: androidx.compose.runtime.MutableLongState,
    pressedRoute: androidx.compose.runtime.MutableState<String>,
    logger: Logger,
    bookState: androidx.compose.runtime.MutableState<Book>,
    permissionService: BookPermissionService,
    scrollPositionKey: String,
    scrollState: androidx.compose.foundation.ScrollState,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Dropped while an earlier transition id is still pending, just as navigateFromRow would drop
    // it.
    if (transitionRequestId.longValue != 0L) return
    pressedRoute.value = "pages/book/manage/board/board"
    scope.launch {
        try {
            // Admins and managers skip the server check; any other role needs hasBoardAuth, which
            // runs on the IO dispatcher.
            if (selectedBook(bookState).bookRole != "管理员" && !selectedBook(bookState).managerRole) {
                val hasAuth = withContext(Dispatchers.IO) {
                    permissionService.hasBoardAuth(selectedBook(bookState))
                }
                if (!hasAuth) {
                    // Clearing the pressed route on denial undoes the mark set before the check.
                    pressedRoute.value = ""
                    Uni.showToast(title = "您暂无发布账本公告的权限")
                    return@launch
                }
            }
            navigateFromRow(
                scrollPositionKey,
                scrollState,
                scope,
                transitionRequestId,
                pressedRoute,
                onNavigate,
                "pages/book/manage/board/board"
            )
        } catch (e: Throwable) {
            // A thrown error also clears the pressed mark, so the board row is not left
            // highlighted.
            pressedRoute.value = ""
            logger.error("[BookManage] open board error", e.message ?: "")
            Uni.showFailToast(title = "网络异常，请稍后再试")
        }
    }
}

private fun onLinkBookset(
    bookState: androidx.compose.runtime.MutableState<Book>,
    scrollPositionKey: String,
    scrollState: androidx.compose.foundation.ScrollState,
    scope: kotlinx.coroutines.CoroutineScope,
    transitionRequestId: androidx.compose.runtime.MutableLongState,
    pressedRoute: androidx.compose.runtime.MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Only the exact value 未开通 blocks the action; a null owner or a null vip lets the navigation
    // through.
    val vipStatus = selectedBook(bookState).owner?.vip
    if (vipStatus == "未开通") {
        Uni.showToast("该功能仅VIP版系统可使用")
        return
    }
    navigateFromRow(
        scrollPositionKey,
        scrollState,
        scope,
        transitionRequestId,
        pressedRoute,
        onNavigate,
        "pages/book/manage/linkbookset/linkbookset"
    )
}


// Clears the pressed route once the transition it started has finished.
private fun DisposableEffectScope.routeTransitionEffect(
    transitionRequestId: MutableLongState,
    pressedRoute: MutableState<String>,
    scrollPositionKey: String,
    scrollState: ScrollState
): DisposableEffectResult {
    // Only a non-zero id that equals the stored one resets the pressed route and the id, so
    // finished events from other navigations are ignored.
    val listenerId = EventUtil.on("main.routeTransition.finished") { payload ->
        val params = payload as? Map<*, *>
        val requestId = asTransitionRequestId(params?.get("__routeTransitionRequestId"))
        if (requestId != 0L && requestId == transitionRequestId.longValue) {
            pressedRoute.value = ""
            transitionRequestId.longValue = 0L
        }
    }
    // On dispose, the listener is removed and MiniAppRouteTransition.removeOnDispose is called
    // with this scroll key and scroll state.
    return onDispose {
        EventUtil.off(listenerId)
        MiniAppRouteTransition.removeOnDispose(scrollPositionKey, scrollState, true)
    }
}

private fun onBooksClick(
    scrollPositionKey: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    transitionRequestId: MutableLongState,
    pressedRoute: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Opens the books page with no parameters; this is the route that several rows check against
    // to decide whether they are visible.
    navigateFromRow(
        scrollPositionKey,
        scrollState,
        scope,
        transitionRequestId,
        pressedRoute,
        onNavigate,
        "pages/book/manage/books/books"
    )
}

private fun onLinksClick(
    bookState: MutableState<Book>,
    scrollPositionKey: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    transitionRequestId: MutableLongState,
    pressedRoute: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Passes the selected book's id so that the links page opens for that book.
    navigateFromRow(
        scrollPositionKey,
        scrollState,
        scope,
        transitionRequestId,
        pressedRoute,
        onNavigate,
        "pages/book/manage/links/links",
        mapOf("bookId" to selectedBook(bookState).bookId)
    )
}

private fun openCloseAcctRecord(
    bookState: MutableState<Book>,
    basePath: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    lastNavTime: MutableLongState,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    // Passes the current book's id to the close-account record page.
    navigateFromRow(
        basePath, scrollState, scope, lastNavTime, loading, onNavigate,
        "pages/book/manage/close_acct/record/record",
        mapOf("bookId" to currentBook(bookState).bookId),
    )
}

private fun openCustomerPermission(
    basePath: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    lastNavTime: MutableLongState,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    // Opens the customer permission page without any book parameters.
    navigateFromRow(
        basePath, scrollState, scope, lastNavTime, loading, onNavigate,
        "pages/book/customer/permission/permission",
    )
}

private fun openPermissionTip(
    basePath: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    lastNavTime: MutableLongState,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    // Sends hideBtn as false in the route parameters.
    navigateFromRow(
        basePath, scrollState, scope, lastNavTime, loading, onNavigate,
        "pages/book/manage/permission/tip/tip",
        mapOf("hideBtn" to false),
    )
}

private fun openSyncShop(
    bookState: MutableState<Book>,
    basePath: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    lastNavTime: MutableLongState,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    // Passes the current book's id to the sync page.
    navigateFromRow(
        basePath, scrollState, scope, lastNavTime, loading, onNavigate,
        "pages/book/manage/sync_shop/sync_shop",
        mapOf("bookId" to currentBook(bookState).bookId),
    )
}

private fun openExport(
    bookState: MutableState<Book>,
    basePath: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    lastNavTime: MutableLongState,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    // Passes the current book's id to the export page.
    navigateFromRow(
        basePath, scrollState, scope, lastNavTime, loading, onNavigate,
        "pages/book/manage/export/export/export",
        mapOf("bookId" to currentBook(bookState).bookId),
    )
}

private fun openTransfer(
    bookState: MutableState<Book>,
    basePath: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    lastNavTime: MutableLongState,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    // Passes the current book's id to the transfer page.
    navigateFromRow(
        basePath, scrollState, scope, lastNavTime, loading, onNavigate,
        "pages/book/manage/transfer/transfer",
        mapOf("bookId" to currentBook(bookState).bookId),
    )
}


// Second copy of the arrow (the page builds the drawable one):
// ─── 右箭头 ───────────────────────────────────────────────────────

@Composable
private fun ArrowRight(color: Color) {
    // Draws a single icon-font glyph at size 14 in the given colour.
    Icon(
        symbol = "\ueac3",
        iconSize = 14f,
        iconColor = color
    )
}
