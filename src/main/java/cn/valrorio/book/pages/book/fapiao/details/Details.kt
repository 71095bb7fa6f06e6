/*
 * Shows one fapiao taken from the navigation parameters, together with the bill it belongs to and
 * every other fapiao of that bill, as tabs over a horizontal pager with a detail panel for each
 * type. The page composable owns all state in remembered holders. loadPage fills them in a fixed
 * order: reset, book and permissions, bill, tab list, then selected index and title. Two effects
 * keep the selected tab index and the pager page in step in both directions. Cancel, email and
 * print actions check permissions, ask for confirmation in modals, then post off the main thread.
 * Helpers at the end turn loosely typed maps, JSON values and strings into records, lists, text,
 * numbers and booleans with defaults.
 */
package cn.valrorio.book.pages.book.fapiao.details

import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import cn.valrorio.book.pages.book.fapiao.details.components.bill.FapiaoBillInfo
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.fapiao.details.components.bill.FapiaoDetailBillCard
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import cn.valrorio.book.pages.book.fapiao.details.components.sg.FapiaoDetailSgPanel
import cn.valrorio.book.pages.book.fapiao.details.components.xs.FapiaoDetailXsPanel
import cn.valrorio.book.pages.book.fapiao.details.components.zzs.FapiaoDetailZzsPanel
import cn.valrorio.book.services.bookPermissionService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.pages.book.fapiao.details.components.sg.SgFapiaoDetailInfo
import cn.valrorio.book.pages.book.fapiao.details.components.xs.XsFapiaoDetailInfo
import cn.valrorio.book.pages.book.fapiao.details.components.zzs.ZzsFapiaoDetailInfo
import org.json.JSONArray
import org.json.JSONObject

private const val GET_FAPIAO_API = "book/fapiao/getFapiao"

private const val GET_BILLS_API = "bill/getBills/byIds"

private const val CANCEL_FAPIAO_API = "book/fapiao/cancelFapiao"

private const val SEND_FAPIAO_API = "book/fapiao/sendFapiao"

private const val PRINT_FAPIAO_API = "book/fapiao/printFapiao"

private const val CAR_EDIT_ROUTE = "pages/book/car/create/create"

private val emailRegex = Regex("^\\w+([-.+]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*\$")

private val detailsLogger = Logger("FapiaoDetails")

/**
 * Entry composable that owns every piece of page state; the private handlers below receive the
 * state holders and read the selected fapiao from them at the moment they run. params may hold the
 * fields directly or inside a nested "param" map, as resolved by toFapiaoDetailsInitialState.
 */
@Composable
fun BookFapiaoDetailsDetailsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val tabsState = remember { mutableStateOf<List<DetailsFapiaoItem>>(emptyList()) }
    // The page count lambda reads the tab list state, so the pager has zero pages until loading
    // finishes and then follows the rebuilt tab list.
    val pagerState = rememberPagerState(pageCount = { tabsState.value.size })
    val bookState = remember { mutableStateOf(DetailsBookInfo()) }
    val billState = remember { mutableStateOf(FapiaoBillInfo()) }
    val overviewAuthState = remember { mutableStateOf(true) }
    val tabIndexState = remember { mutableIntStateOf(0) }
    val navTitleState = remember { mutableStateOf("发票详情") }
    val tabs = tabsState.value
    val tabIndex = tabIndexState.intValue
    // Falls back to an empty item whenever the index is outside the list. Before loading, for
    // example, tabs is empty, so current is a default item and the bottom actions stay hidden.
    val current = tabs.getOrNull(tabIndex) ?: DetailsFapiaoItem()
    // Keyed on params, so a new params map cancels the running load coroutine and starts over from
    // the reset at the top of loadPage.
    LaunchedEffect(params) {
        loadPage(
            params,
            tabsState,
            billState,
            tabIndexState,
            navTitleState,
            bookState,
            overviewAuthState
        )
    }
    // Scroll the pager to the selected tab
    LaunchedEffect(tabs.size, tabIndex) {
        // Reads the state holders instead of the captured keys so it acts on the latest values.
        // The non-empty check is required because coerceIn(0, -1) throws on an empty list. With 3
        // tabs and a stored index of 5, the pager is sent to page 2.
        val targetTabs = tabsState.value
        if (targetTabs.isNotEmpty()) {
            val targetIndex = tabIndexState.intValue.coerceIn(0, targetTabs.lastIndex)
            if (pagerState.currentPage != targetIndex) pagerState.scrollToPage(targetIndex)
        }
    }
    // Follow pager swipes with the selected tab and title
    LaunchedEffect(pagerState.currentPage) {
        val page = pagerState.currentPage
        // The inequality check stops a swipe from writing the same index back. Without it, this
        // effect and the one above could keep retriggering each other. Pages outside the tab range
        // are ignored.
        if (page in tabsState.value.indices && page != tabIndexState.intValue) {
            tabIndexState.intValue = page
            navTitleState.value = tabsState.value[page].navTitle()
        }
    }
    DisposableEffect(Unit) {
        onDispose { }
    }
    // onTab updates the index and title at once and then animates the pager. The pager effect
    // above sees that the page already matches the index and leaves the state alone.
    FapiaoDetailsContent(
        navTitle = navTitleState.value,
        bill = billState.value,
        tabList = tabsState.value,
        currentTabIndex = tabIndexState.intValue,
        current = current,
        showBottomAction = current.showBottomAction(),
        pagerState = pagerState,
        onBack = onBack,
        onBill = { onBill(onNavigate, overviewAuthState, billState) },
        onTab = { index ->
            tabIndexState.intValue = index
            navTitleState.value = tabsState.value[index].navTitle()
            scope.launch { pagerState.animateScrollToPage(index) }
        },
        onInvalid = { onInvalid(overviewAuthState, tabsState, tabIndexState, bookState, scope, onBack) },
        onRed = { toRedInvoice(current, tabsState, pagerState, scope, tabIndexState, navTitleState) },
        onSend = { onSend(scope, tabsState, tabIndexState, bookState) },
        onPrint = { onPrint(tabsState, tabIndexState, bookState, scope) }
    )
}


/**
 * These setters and getters each write or read one state holder with no checks; callers keep
 * indexes in range themselves.
 */
private fun setOverviewAuth(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setFapiaoList(state: MutableState<List<DetailsFapiaoItem>>, value: List<DetailsFapiaoItem>) {
    state.value = value
}

private fun setBill(state: MutableState<FapiaoBillInfo>, value: FapiaoBillInfo) {
    state.value = value
}

private fun setBook(state: MutableState<DetailsBookInfo>, value: DetailsBookInfo) {
    state.value = value
}

private fun setTabIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setTitle(state: MutableState<String>, title: String) {
    state.value = title
}

private fun fapiaoItems(state: MutableState<List<DetailsFapiaoItem>>): List<DetailsFapiaoItem> = state.value

private fun selectedIndex(state: MutableIntState): Int = state.intValue

private fun bookInfo(state: MutableState<DetailsBookInfo>): DetailsBookInfo = state.value

private fun billInfo(state: MutableState<FapiaoBillInfo>): FapiaoBillInfo = state.value

/**
 * Runs inside the params-keyed effect. Every state is reset first so nothing from earlier params
 * stays visible. The bill and the fapiao list are both requested with the book returned by
 * ensureBookAndAuth, because the book id from params may be 0 and only gets resolved there.
 */
private suspend fun loadPage(
    params: Map<String, Any?>,
    fapiaoList: MutableState<List<DetailsFapiaoItem>>,
    bill: MutableState<FapiaoBillInfo>,
    selectedIndex: MutableIntState,
    navTitle: MutableState<String>,
    bookInfo: MutableState<DetailsBookInfo>,
    overviewAuth: MutableState<Boolean>
) {
    // The selected fapiao doubles as the source of the bill id: both loaders read "billId" from
    // its raw map.
    val initial = params.toFapiaoDetailsInitialState()
    val selectedFapiao = initial.fapiao
    val primaryBook = DetailsBookInfo(bookId = initial.bookId)
    setFapiaoList(fapiaoList, emptyList())
    setBill(bill, FapiaoBillInfo())
    setTabIndex(selectedIndex, 0)
    setTitle(navTitle, "发票详情")

    val authState = ensureBookAndAuth(primaryBook)
    setBook(bookInfo, authState.book)
    setOverviewAuth(overviewAuth, authState.overviewAuth)

    // A null bill leaves the empty FapiaoBillInfo in place, and its billId of 0 keeps the bill
    // card hidden.
    loadBill(authState.book, selectedFapiao)?.let { loadedBill ->
        setBill(bill, loadedBill)
    }

    val loadedList = loadFapiaoList(authState.book, selectedFapiao)
    // The selected fapiao from params is only used to choose the starting tab; the tabs themselves
    // come from the server list.
    val tabs = rebuildFapiaoTabs(loadedList, selectedFapiao)
    setFapiaoList(fapiaoList, tabs.tabs)
    setTabIndex(selectedIndex, tabs.currentIndex)
    // If the rebuilt list is empty, getOrNull returns null and the default title stays.
    setTitle(navTitle, tabs.tabs.getOrNull(tabs.currentIndex)?.navTitle() ?: "发票详情")
}

// Overview books are read-only: warn the user and refuse the action.
private fun checkOverviewAuth(overviewAuth: MutableState<Boolean>): Boolean {
    // The page starts this state at true, so these checks pass until ensureBookAndAuth has written
    // the real value.
    if (overviewAuth.value) {
        return true
    }
    Uni.showModal(
        content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。",
        showCancel = false
    )
    return false
}

private fun switchTab(
    index: Int,
    fapiaoList: MutableState<List<DetailsFapiaoItem>>,
    selectedIndex: MutableIntState,
    navTitle: MutableState<String>,
    pager: PagerState,
    scope: CoroutineScope,
    animate: Boolean = false
) {
    // An index outside the list does nothing. With animate false only the state changes, and the
    // page's effect keyed on the tab index then jumps the pager without animation.
    if (index in fapiaoList.value.indices) {
        setTabIndex(selectedIndex, index)
        setTitle(navTitle, fapiaoList.value[index].navTitle())
        if (animate) {
            scope.launch { pager.animateScrollToPage(index) }
        }
    }
}

private fun toRedInvoice(
    item: DetailsFapiaoItem,
    fapiaoList: MutableState<List<DetailsFapiaoItem>>,
    pager: PagerState,
    scope: CoroutineScope,
    selectedIndex: MutableIntState,
    navTitle: MutableState<String>
) {
    // The red-flush fapiao is found by matching its id with the current item's redId. If it is not
    // among the loaded tabs, for example because it had no control code, nothing happens.
    val targetIndex = fapiaoList.value.indexOfFirst { it.id == item.redId }
    if (targetIndex >= 0) switchTab(targetIndex, fapiaoList, selectedIndex, navTitle, pager, scope, animate = true)
}

private fun doCancel(
    fapiaoList: MutableState<List<DetailsFapiaoItem>>,
    selectedIndex: MutableIntState,
    bookInfo: MutableState<DetailsBookInfo>,
    scope: CoroutineScope,
    onBack: () -> Unit
) {
    // The selected item is read again when the cancel runs, not when the first dialog opened.
    val currentFapiao = fapiaoList.value.getOrNull(selectedIndex.intValue) ?: return
    // Map plus lets the right-hand entries win, so a bookId already present in raw (say 5) is
    // replaced by the page's book id (say 7).
    val requestBody = currentFapiao.raw + mapOf(
        "userId" to userService.getUser().userId,
        "bookId" to bookInfo.value.bookId
    )
    scope.launch {
        Uni.showLoading("请稍后...")
        try {
            val res = withContext(Dispatchers.IO) { cancelFapiaoResponse(requestBody) }
            Uni.hideLoading()
            if (res.responseCode() != 200) {
                Uni.showFailToast(res.responseMessage("作废失败"))
                return@launch
            }
            Uni.showSuccessToast("作废成功")
            // The reload event carries the current time in milliseconds as its "t" value.
            EventUtil.fireSticky(
                "fapiao.reload",
                mapOf("t" to System.currentTimeMillis())
            )
            // Keeps the success toast on screen for one second before onBack leaves the page.
            delay(1000)
            onBack()
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            Uni.hideLoading()
            detailsLogger.error("[FapiaoDetails] cancel error", e.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}



/**
 * onInvalid - 作废发票
 */
private fun onInvalid(
    authState: MutableState<Boolean>,
    itemsState: MutableState<List<DetailsFapiaoItem>>,
    indexState: MutableIntState,
    bookState: MutableState<DetailsBookInfo>,
    scope: CoroutineScope,
    onDone: () -> Unit,
) {
    // The checks run in order: overview book, a selected item, the book's cancelFp permission,
    // then whether the item has a positive originalId. Each failure stops with its own message or,
    // for a missing item, silently.
    if (!checkOverviewAuth(authState)) return
    val item = fapiaoItems(itemsState).getOrNull(selectedIndex(indexState))
        ?: return
    if (!bookInfo(bookState).cancelFp) {
        Uni.showModal(content = "您暂无权限作废或红冲发票，请联系账本管理员开通权限", showCancel = false)
        return
    }
    if (item.originalId > 0) {
        Uni.showToast("该发票无法作废")
        return
    }
    val invoiceTypeText = item.typeName()
    // For a type 1 item with iNo "123" this builds "发票号码123 销售发票".
    val tips = "发票号码${item.iNo} ${invoiceTypeText}发票"
    Uni.showModal(
        content = "确定作废${tips}吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
    ) { r1 ->
        if (r1.confirm) {
            // This second confirmation opens only after the first is confirmed, so cancelling
            // needs two confirmations in a row.
            Uni.showModal(
                title = "⚠\uFE0F",
                content = "您确定需要作废此发票？",
                showCancel = true,
                cancelText = "取消",
                confirmText = "确定",
            ) { r2 ->
                if (r2.confirm) {
                    // doCancel sends the raw fields of whichever tab is selected when it runs.
                    doCancel(itemsState, indexState, bookState, scope, onDone)
                }
            }
        }
    }
}

/**
 * 发送邮箱
 */
private fun sendEmail(
    scope: CoroutineScope,
    itemsState: MutableState<List<DetailsFapiaoItem>>,
    indexState: MutableIntState,
    bookState: MutableState<DetailsBookInfo>,
    email: String,
) {
    // The address is trimmed before validation, and the trimmed form is what gets sent.
    val trimmed = email.trim()
    if (!emailRegex.matches(trimmed)) {
        Uni.showToast("请输入正确的邮箱地址")
        return
    }
    // If no tab is selected, a valid address is dropped without any message.
    val item = fapiaoItems(itemsState).getOrNull(selectedIndex(indexState)) ?: return
    val data = mapOf<String, Any>(
        "userId" to getUserService().user.userId,
        "bookId" to bookInfo(bookState).bookId,
        "id" to item.id,
        "email" to trimmed,
    )
    scope.launch {
        Uni.showLoading("请稍后...")
        try {
            val result = withContext(Dispatchers.IO) { sendFapiaoResponse(data) }
            Uni.hideLoading()
            if (result.responseCode() == 200) {
                Uni.showSuccessToast("发送成功")
            } else {
                Uni.showFailToast(result.responseMessage("发送失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            detailsLogger.error("[FapiaoDetails] sendEmail error", e.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * onSend - 发送邮箱
 */
private fun onSend(
    scope: CoroutineScope,
    itemsState: MutableState<List<DetailsFapiaoItem>>,
    indexState: MutableIntState,
    bookState: MutableState<DetailsBookInfo>,
) {
    // The modal starts with empty text and allows at most 50 characters; on confirm its content
    // goes to sendEmail, which validates it.
    Uni.showModal(
        title = "接收发票邮箱地址",
        content = "",
        showCancel = true,
        cancelText = "取消",
        confirmText = "发送",
        editable = true,
        placeholderText = "请输入接收邮箱地址",
        maxLength = 50,
    ) { r ->
        if (r.confirm) {
            sendEmail(scope, itemsState, indexState, bookState, r.content)
        }
    }
}

/**
 * 执行打印
 */
private fun doPrint(
    scope: CoroutineScope,
    itemsState: MutableState<List<DetailsFapiaoItem>>,
    indexState: MutableIntState,
    bookState: MutableState<DetailsBookInfo>,
) {
    // Only the user id, book id and fapiao id are sent; the server is expected to know the paper
    // fapiao from its id.
    val item = fapiaoItems(itemsState).getOrNull(selectedIndex(indexState)) ?: return
    val data = mapOf(
        "userId" to getUserService().user.userId,
        "bookId" to bookInfo(bookState).bookId,
        "id" to item.id,
    )
    scope.launch {
        Uni.showLoading("请稍后...")
        try {
            val result = withContext(Dispatchers.IO) { printFapiaoResponse(data) }
            Uni.hideLoading()
            // Success only shows a toast. A failure shows the server message, or a default, in a
            // modal that has no cancel button.
            if (result.responseCode() == 200) {
                Uni.showToast("正在打印...")
            } else {
                Uni.showModal(
                    title = "开票宝提示",
                    content = result.responseMessage("打印失败，请稍后再试"),
                    showCancel = false,
                )
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            detailsLogger.error("[FapiaoDetails] doPrint error", e.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * onPrint - 打印发票
 */
private fun onPrint(
    itemsState: MutableState<List<DetailsFapiaoItem>>,
    indexState: MutableIntState,
    bookState: MutableState<DetailsBookInfo>,
    scope: CoroutineScope,
) {
    // Checks run in order: a selected item, the book's printFp permission, then a blank invoice
    // field. A fapiao with a non-blank invoice is treated as electronic and the user is sent to
    // the desktop client, which matches the bottom bar hiding the print button for such items.
    val item = fapiaoItems(itemsState).getOrNull(selectedIndex(indexState)) ?: return
    if (!bookInfo(bookState).printFp) {
        Uni.showModal(content = "您暂无权限打印发票，请联系账本管理员开通权限", showCancel = false)
        return
    }
    if (item.invoice.trim().isNotEmpty()) {
        Uni.showModal(content = "该发票是电子发票一般不需要打印，如需打印请登录车商记电脑端打印", showCancel = false)
        return
    }
    // The confirmation shows iNo so the user can compare it with the paper loaded in the printer
    // before doPrint runs.
    Uni.showModal(
        content = "请确定发票打印机上准备打印的纸质发票号码是${item.iNo}吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
    ) { r ->
        if (r.confirm) {
            doPrint(scope, itemsState, indexState, bookState)
        }
    }
}

/**
 * onBill - 跳转到修改车辆页
 */
private fun onBill(
    navigateTo: (String, Map<String, Any>) -> Unit,
    authState: MutableState<Boolean>,
    billState: MutableState<FapiaoBillInfo>,
) {
    // Blocked for overview books. Otherwise it opens the car edit page with the loaded bill
    // flattened by toRouteMap, so the keys match those read in loadBill.
    if (!checkOverviewAuth(authState)) return
    navigateTo(
        "pages/book/car/create/create",
        mapOf("title" to "修改车辆", "bill" to billInfo(billState).toRouteMap()),
    )
}

/**
 * 点击 Tab
 */
private fun onTabSelected(
    scope: CoroutineScope,
    itemsState: MutableState<List<DetailsFapiaoItem>>,
    indexState: MutableIntState,
    tabIndexState: MutableState<String>,
    pagerState: PagerState,
    index: Int,
) {
    switchTab(index, itemsState, indexState, tabIndexState, pagerState, scope, true)
}

/**
 * Alternate entry point that passes map through unchanged as the page params.
 */
@Composable
fun CashbookFapiaoDetailsDetailsPage(
    map: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookFapiaoDetailsDetailsPage(map, onBack, onNavigate)
}

// Lays out the navigation bar, the bill card (only for an existing, undeleted bill),
// the fapiao tabs with their pager or an empty hint, and the optional bottom actions.
@Composable
private fun FapiaoDetailsContent(
    navTitle: String,
    bill: FapiaoBillInfo,
    tabList: List<DetailsFapiaoItem>,
    currentTabIndex: Int,
    current: DetailsFapiaoItem,
    showBottomAction: Boolean,
    pagerState: PagerState,
    onBack: () -> Unit,
    onBill: () -> Unit,
    onTab: (Int) -> Unit,
    onInvalid: () -> Unit,
    onRed: () -> Unit,
    onSend: () -> Unit,
    onPrint: () -> Unit,
) {
    val bgColor = colorResource(R.color.color_FFFFFF)
    val lineColor = colorResource(R.color.color_DCDCDC)
    Column(Modifier.fillMaxSize().background(bgColor)) {
        NavBar(navTitle, onBackClick = onBack)
        // The card appears only after loadBill has produced a bill with a positive id that is not
        // marked deleted.
        if (bill.billId > 0 && !bill.deleted) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(bgColor)
                    .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 8.dp),
            ) {
                FapiaoDetailBillCard(bill, bill.saleStatus, onBill)
            }
        }
        if (tabList.isNotEmpty()) {
            FapiaoTabs(tabList, currentTabIndex, lineColor, onTab)
            // weight(1f) makes the pager take the height left between the tabs and the bottom
            // actions.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().weight(1f).background(bgColor),
            ) { page ->
                val tab = tabList.getOrNull(page) ?: return@HorizontalPager
                // Each page keeps its own scroll position; only the selected page is told it is
                // current.
                Column(Modifier.fillMaxSize().background(bgColor).verticalScroll(rememberScrollState())) {
                    FapiaoTabContent(tab, page == currentTabIndex)
                }
            }
        } else {
            Box(Modifier.fillMaxWidth().weight(1f).background(bgColor), contentAlignment = Alignment.Center) {
                // The hint is shown both while loading and when no fapiao with a control code came
                // back.
                Text("暂无发票", color = colorResource(R.color.color_8B8B8B), fontSize = getDisplayService().getFontSize(16f).sp)
            }
        }
        if (showBottomAction) {
            FapiaoBottomActions(current, lineColor, onInvalid, onRed, onSend, onPrint)
        }
    }
}

// Horizontally scrollable tab row; the selected tab is bold with a red indicator below it.
@Composable
private fun FapiaoTabs(
    tabs: List<DetailsFapiaoItem>,
    currentTabIndex: Int,
    dividerColor: Color,
    onTab: (Int) -> Unit,
) {
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val blackColor = colorResource(R.color.color_000000)
    val greyColor = colorResource(R.color.color_606060)
    val redColor = colorResource(R.color.color_C40000)

    val scrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(43.dp)
            .background(whiteColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.5.dp)
                .horizontalScroll(scrollState)
                .padding(start = 0.dp, end = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            tabs.forEachIndexed { index, item ->
                val onClick = remember(onTab, index) { { onTab(index) } }
                // Each tab is a fixed 80dp wide, so long names such as numbered, status-suffixed
                // titles are cut with an ellipsis on a single line.
                Box(
                    modifier = Modifier
                        .width(80.dp)
                        .height(35.dp)
                        .padding(end = if (index == tabs.lastIndex) 0.dp else 15.dp)
                        .clickable(onClick = onClick)
                ) {
                    Text(
                        item.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(35.dp)
                            .align(Alignment.Center),
                        color = if (currentTabIndex == index) blackColor else greyColor,
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = if (currentTabIndex == index) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                    if (currentTabIndex == index) {
                        Box(
                            modifier = Modifier
                                .width(26.dp)
                                .height(4.dp)
                                .align(Alignment.BottomCenter)
                                .background(redColor, RoundedCornerShape(4.dp))
                        )
                    }
                }
            }
        }
        HorizontalDivider(thickness = .5.dp, color = dividerColor)
    }
}

/**
 * Type 0 and type 1 have their own panels; every other type, including 2 and any unknown value,
 * falls to the last panel. show tells the panel whether its page is the selected tab.
 */
@Composable
private fun FapiaoTabContent(item: DetailsFapiaoItem, show: Boolean) {
    when (item.type) {
        0 -> FapiaoDetailSgPanel(item.toSgInfo(), show)
        1 -> FapiaoDetailXsPanel(item.toXsInfo(), show)
        else -> FapiaoDetailZzsPanel(item.toZzsInfo(), show)
    }
}

/**
 * The left button depends on redId: items without a red-flush fapiao get the cancel button, and
 * the rest get a button that jumps to it. Send is always shown, and print only when invoice is
 * blank. A type 2 item with an invoice link therefore shows two buttons.
 */
@Composable
private fun FapiaoBottomActions(
    item: DetailsFapiaoItem,
    dividerColor: Color,
    onInvalid: () -> Unit,
    onRed: () -> Unit,
    onSend: () -> Unit,
    onPrint: () -> Unit
) {
    val redColor = colorResource(R.color.color_C40000)
    val garyColor = colorResource(R.color.color_C4C4C4)
    val orangeColor = colorResource(R.color.color_F68B00)
    val textColor = colorResource(R.color.color_save_text)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .imePadding()
            .navigationBarsPadding()
    ) {
        HorizontalDivider(color = dividerColor, thickness = 0.5.dp)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (item.redId<=0) {
                FapiaoActionButton(
                    text = "作废${item.typeName()}发票",
                    backgroundColor = garyColor,
                    textColor = textColor,
                    modifier = Modifier.weight(1f),
                    onClick = onInvalid
                )
            } else {
                FapiaoActionButton(
                    text = "查看红冲发票",
                    backgroundColor = redColor,
                    textColor = textColor,
                    modifier = Modifier.weight(1f),
                    onClick = onRed
                )
            }

            Spacer(modifier = Modifier.width(10.dp))
            FapiaoActionButton(
                text = "发送${item.typeName()}发票",
                backgroundColor = redColor,
                textColor = textColor,
                modifier = Modifier.weight(1f),
                onClick = onSend
            )
            if (item.invoice.trim().isEmpty()) {
                Spacer(modifier = Modifier.width(10.dp))
                FapiaoActionButton(
                    text = "打印${item.typeName()}发票",
                    backgroundColor = orangeColor,
                    textColor = textColor,
                    modifier = Modifier.weight(1f),
                    onClick = onPrint
                )
            }
        }
    }
}

/**
 * A 21dp corner radius on a 42dp height gives fully rounded ends. The label size comes from
 * displayService scaling 13.
 */
@Composable
private fun FapiaoActionButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .background(color = backgroundColor, shape = RoundedCornerShape(21.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Falls back to the current book when no book id is given, then loads the fapiao permissions for it.
private suspend fun ensureBookAndAuth(
    book: DetailsBookInfo
): FapiaoDetailsAuthState {
    var bookId = book.bookId
    if (bookId <= 0L) {
        bookId = withContext(Dispatchers.IO) { bookService.getCurrentBook()?.bookId ?: 0L }
    }
    // Overview authority is checked for the resolved id, or for bookService.bookId when no id
    // could be found.
    val hasAuth = bookService.overviewAuth(if (bookId > 0L) bookId else bookService.bookId)
    // Without a positive id no permissions are requested, so the returned book keeps the incoming
    // book's permission flags.
    if (bookId <= 0L) {
        return FapiaoDetailsAuthState(book.copy(bookId = bookId), hasAuth)
    }
    // A missing permission key reads as false; only true, a non-zero number, or "1"/"true" grant
    // it.
    val permissions = withContext(Dispatchers.IO) { bookPermissionService.getBookPermissions(bookId) }
    return FapiaoDetailsAuthState(
        DetailsBookInfo(
            bookId = bookId,
            cancelFp = permissions["cancelFp"].asBoolean(),
            printFp = permissions["printFp"].asBoolean()
        ),
        hasAuth
    )
}


/**
 * Same path strings as GET_FAPIAO_API and GET_BILLS_API; these two are the ones passed to
 * httpManager below.
 */
private const val fapiaoListApi = "book/fapiao/getFapiao"

private const val fapiaoBillApi = "bill/getBills/byIds"

/**
 * The billId comes from the raw map, where toDetailsFapiaoItem has already copied any nested bill
 * id. If the user, book or bill id is not positive, it returns empty without a request or a
 * loader. type -1 is sent in the request.
 */
private suspend fun loadFapiaoList(book: DetailsBookInfo, fapiao: DetailsFapiaoItem): List<DetailsFapiaoItem> {
    val billId = fapiao.raw["billId"].asLong()
    val userId = userService.user.userId
    if (userId <= 0 || book.bookId <= 0 || billId <= 0) {
        return emptyList()
    }

    Uni.showLoading("加载中...")
    return try {
        val params =
            mapOf(
                "userId" to userId,
                "bookId" to book.bookId,
                "billId" to billId,
                "type" to -1L,
            )

        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(fapiaoListApi, params)
        }
        Uni.hideLoading()

        if (response.responseCode() == 200) {
            val list = ArrayList<DetailsFapiaoItem>()
            // Entries that cannot be turned into a record are skipped, so the list may be shorter
            // than the server's array.
            response["data"].asAnyList().forEach { item ->
                val mapped = item.asRecord()?.toDetailsFapiaoItem()
                if (mapped != null) {
                    list.add(mapped)
                }
            }
            list
        } else {
            Uni.showFailToast(response.responseMessage("获取发票失败"))
            emptyList()
        }
    } catch (e: Exception) {
        Uni.hideLoading()
        detailsLogger.error("[FapiaoDetails] getList error", e.message ?: "unknown")
        Uni.showFailToast("网络异常，请稍后再试")
        emptyList()
    }
}

/**
 * Fetches the single bill for the fapiao's billId without a loading indicator. Every failure path,
 * including a non-200 code, a missing data.list or an exception, returns null so the bill card
 * stays hidden.
 */
private suspend fun loadBill(book: DetailsBookInfo, fapiao: DetailsFapiaoItem): FapiaoBillInfo? {
    val billId = fapiao.raw["billId"].asLong()
    val userId = userService.user.userId
    if (billId <= 0 || userId <= 0 || book.bookId <= 0) {
        return null
    }

    return try {
        val params =
            mapOf(
                "userId" to userId,
                "bookId" to book.bookId,
                "billIds" to listOf(billId),
                "saleStatus" to "库存",
            )

        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(fapiaoBillApi, params)
        }

        if (response.responseCode() != 200) {
            return null
        }

        val data = response["data"].asRecord()
        val list = data?.get("list").asAnyList()
        // Only the first entry of data.list is used, and fields are read with readField so
        // prefixed keys are also found.
        val bill = list.firstOrNull().asRecord() ?: return null

        FapiaoBillInfo(
            billId = bill.readField("billId").asLong(),
            billType = bill.readField("billType").asText(),
            saleStatus = bill.readField("saleStatus").asText(),
            deleted = bill.readField("deleted").asBoolean(),
            firstImg = bill.readField("firstImg").asText(),
            carVideo = bill.readField("carVideo").asText(),
            firstLicenceDate = bill.readField("firstLicenceDate").asText(),
            departureDate = bill.readField("departureDate").asText(),
            carType = bill.readField("carType").asText(),
            truckType = bill.readField("truckType").asText(),
            carSystem = bill.readField("carSystem").asText(),
            date = bill.readField("date").asText(),
        )
    } catch (e: Exception) {
        detailsLogger.error("[FapiaoDetails] getBill error", e.message ?: "unknown")
        null
    }
}

/**
 * Keeps only items with a non-blank control code and orders them purchase (type 0), sale (type 1),
 * then type 2; any other type is dropped. The selected index falls back to 0 when the selected id
 * is not among the kept items.
 */
private fun rebuildFapiaoTabs(
    list: List<DetailsFapiaoItem>,
    selected: DetailsFapiaoItem,
): RebuiltTabs {
    // Counts the other fapiao of the given type that carry a control code.
    fun countType(
        type: Int,
        id: Long,
    ): Int {
        // Counts over the whole list, not only the items grouped so far, so every item of a type
        // with more than one coded entry gets a number.
        return list.count { item ->
            item.type == type && item.id != id && item.controlCode.trim().isNotEmpty()
        }
    }

    val purchase = ArrayList<DetailsFapiaoItem>()
    val sale = ArrayList<DetailsFapiaoItem>()
    val zzs = ArrayList<DetailsFapiaoItem>()

    list.forEachIndexed { _, item ->
        if (item.controlCode.trim().isEmpty()) {
            return@forEachIndexed
        }
        when (item.type) {
            0 -> {
                val countPurchase = countType(0, item.id)
                // For two coded type 0 items where the second is invalid, the names become "收购发票1"
                // and "收购发票2(已作废)". A lone type 0 item is just "收购发票".
                val baseName = if (countPurchase > 0) "收购发票${purchase.size + 1}" else "收购发票"
                val status = baseName + item.statusSuffix()
                purchase.add(item.copy(name = status))
            }
            1 -> {
                val countSale = countType(1, item.id)
                val baseName = if (countSale > 0) "销售发票${sale.size + 1}" else "销售发票"
                val status = baseName + item.statusSuffix()
                sale.add(item.copy(name = status))
            }
            2 -> {
                val idx = zzs.size + 1
                val prefix = item.zzsPrefix()
                // For example, two coded type 2 items with iType "028" give "增值税电子专用发票1" and
                // "增值税电子专用发票2".
                val baseName =
                    if (countType(2, item.id) > 0) {
                        "增值税${prefix}发票$idx"
                    } else {
                        "增值税${prefix}发票"
                    }
                val status = baseName + item.statusSuffix()
                zzs.add(item.copy(name = status))
            }
        }
    }

    val tabs = purchase + sale + zzs
    var currentIndex = tabs.indexOfFirst { it.id == selected.id }
    if (currentIndex < 0) {
        currentIndex = 0
    }
    return RebuiltTabs(tabs = tabs, currentIndex = currentIndex)
}

/**
 * Reads from the nested "param" map when there is one, and the fapiao from "fapiao" inside it or
 * from the same map. For {"param": {"fapiao": {"id": 9, "bookId": 12}}} with no top-level bookId,
 * the book id falls back to 12 taken from the fapiao.
 */
private fun Map<String, Any?>.toFapiaoDetailsInitialState(): FapiaoDetailsInitialState {
    val param = this["param"].asRecord() ?: this
    var bookId = param["bookId"].asLong()
    val raw = (param["fapiao"].asRecord() ?: param)
    val item = raw.toDetailsFapiaoItem()
    if (bookId <= 0) {
        bookId = item.raw["bookId"].asLong()
    }
    return FapiaoDetailsInitialState(bookId = bookId, fapiao = item)
}

/**
 * Builds an item from a record, reading each field through readField. Numbers arrive as Long and
 * type is narrowed to Int. isTax defaults to true when absent, unlike the other booleans.
 */
private fun Map<String, Any?>.toDetailsFapiaoItem(): DetailsFapiaoItem {
    val billMap = readField("bill").asRecord() ?: emptyMap()
    var billId = readField("billId").asLong()
    // Fall back to the id of the nested bill.
    if (billId <= 0) {
        billId = billMap.readField("billId").asLong()
    }

    // raw is a copy of the record with "billId" filled in from the nested bill, so later lookups
    // of raw["billId"] find it in both shapes.
    val fixedRaw = toMutableMap()
    if (billId > 0) {
        fixedRaw["billId"] = billId
    }

    return DetailsFapiaoItem(
        id = readField("id").asLong(),
        type = readField("type").asLong().toInt(),
        iType = readField("iType").asText(),
        iNo = readField("iNo").asText(),
        iCode = readField("iCode").asText(),
        controlCode = readField("controlCode").asText(),
        invoice = readField("invoice").asText(),
        pdf = readField("pdf").asText(),
        amount = readField("amount").asDouble(),
        isTax = readField("isTax").asBoolean(true),
        isInvalid = readField("isInvalid").asBoolean(),
        redId = readField("redId").asLong(),
        originalId = readField("originalId").asLong(),
        originalNo = readField("originalNo").asText(),
        sName = readField("sName").asText(),
        sCode = readField("sCode").asText(),
        sAddress = readField("sAddress").asText(),
        sPhone = readField("sPhone").asText(),
        makeName = readField("makeName").asText(),
        makeTime = readField("makeTime").asText(),
        name = readField("name").asText(),
        raw = fixedRaw as Map<String, Any>,
    )
}

/**
 * Actions are offered only for a saved item with a number that is not already invalid.
 */
private fun DetailsFapiaoItem.showBottomAction(): Boolean {
    return id > 0 && iNo.trim().isNotEmpty() && !isInvalid
}

private fun DetailsFapiaoItem.typeName(): String {
    return when (type) {
        0 -> "收购"
        1 -> "销售"
        else -> "增值税"
    }
}

/**
 * "026" adds only "电子", "004" adds only "专用", "028" adds both ("电子专用"), and any other value adds
 * nothing.
 */
private fun DetailsFapiaoItem.zzsPrefix(): String = buildString {
    if (iType == "026" || iType == "028") append("电子")
    if (iType == "004" || iType == "028") append("专用")
}

/**
 * Items without a positive id, such as the empty fallback item, keep the generic title.
 */
private fun DetailsFapiaoItem.navTitle(): String {
    if (id <= 0L) return "发票详情"
    return when (type) {
        0 -> "收购发票 $iNo"
        1 -> "销售发票 $iNo"
        else -> "增值税${zzsPrefix()}发票 $iNo"
    }
}

/**
 * An invalid item shows "(已作废)" even when it also has a redId.
 */
private fun DetailsFapiaoItem.statusSuffix(): String = when {
    isInvalid -> "(已作废)"
    redId > 0L -> "(已红冲)"
    else -> ""
}

/**
 * The three converters copy the same fields into each panel's type; only the one for the last
 * panel also carries isTax.
 */
private fun DetailsFapiaoItem.toSgInfo(): SgFapiaoDetailInfo = SgFapiaoDetailInfo(
    id = id,
    type = type,
    iNo = iNo,
    iType = iType,
    amount = amount,
    originalId = originalId,
    originalNo = originalNo,
    isInvalid = isInvalid,
    redId = redId,
    sName = sName,
    sCode = sCode,
    sAddress = sAddress,
    sPhone = sPhone,
    makeName = makeName,
    makeTime = makeTime,
    invoice = invoice,
    pdf = pdf
)

private fun DetailsFapiaoItem.toXsInfo(): XsFapiaoDetailInfo = XsFapiaoDetailInfo(
    id = id,
    type = type,
    iNo = iNo,
    iType = iType,
    amount = amount,
    originalId = originalId,
    originalNo = originalNo,
    isInvalid = isInvalid,
    redId = redId,
    sName = sName,
    sCode = sCode,
    sAddress = sAddress,
    sPhone = sPhone,
    makeName = makeName,
    makeTime = makeTime,
    invoice = invoice,
    pdf = pdf
)

private fun DetailsFapiaoItem.toZzsInfo(): ZzsFapiaoDetailInfo = ZzsFapiaoDetailInfo(
    id = id,
    type = type,
    iNo = iNo,
    iType = iType,
    amount = amount,
    originalId = originalId,
    originalNo = originalNo,
    isTax = isTax,
    isInvalid = isInvalid,
    redId = redId,
    sName = sName,
    sCode = sCode,
    sAddress = sAddress,
    sPhone = sPhone,
    makeName = makeName,
    makeTime = makeTime,
    invoice = invoice,
    pdf = pdf
)

/**
 * The keys match the field names loadBill reads, so the receiving page sees the same names as the
 * server.
 */
private fun FapiaoBillInfo.toRouteMap(): Map<String, Any?> = mapOf(
    "billId" to billId,
    "billType" to billType,
    "saleStatus" to saleStatus,
    "deleted" to deleted,
    "firstImg" to firstImg,
    "carVideo" to carVideo,
    "firstLicenceDate" to firstLicenceDate,
    "departureDate" to departureDate,
    "carType" to carType,
    "truckType" to truckType,
    "carSystem" to carSystem,
    "date" to date
)

// Looks the field up by its plain key, then with the "__" and "__ob_" prefixes.
private fun Map<String, Any?>.readField(name: String): Any? =
    this[name] ?: this["__$name"] ?: this["__ob_$name"]

/**
 * Long.MIN_VALUE marks a missing or unparsable "code", so a real code of 0 is still used.
 * {"code":"200"} gives 200, {"status":500} gives 500, and a map with neither gives 0.
 */
private fun Map<String, Any?>.responseCode(): Int {
    val apiCode = this["code"].asLong(Long.MIN_VALUE)
    return if (apiCode != Long.MIN_VALUE) {
        apiCode.toInt()
    } else {
        this["status"].asLong().toInt()
    }
}

/**
 * A missing, non-text or blank "msg" gives the default; a numeric msg is shown as its string.
 */
private fun Map<String, Any?>.responseMessage(defaultMessage: String): String =
    this["msg"].asText(defaultMessage).ifBlank { defaultMessage }

/**
 * Map keys are converted with toString. A string is parsed as a JSON object, and a parse failure
 * or blank string yields null instead of throwing.
 */
private fun Any?.asRecord(): Map<String, Any?>? = when (this) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> toMapValue()
    is String -> this.trim().takeIf { it.isNotEmpty() }?.let { runCatching { JSONObject(it).toMapValue() }.getOrNull() }
    else -> null
}

/**
 * A string is tried as a JSON array first and then as an object whose "data" or "list" holds the
 * list. Maps and JSON objects are unwrapped the same way, and anything else yields empty.
 */
private fun Any?.asAnyList(): List<Any?> = when (this) {
    null, JSONObject.NULL -> emptyList()
    is List<*> -> this
    is JSONArray -> toListValue()
    is String -> {
        val raw = trim()
        if (raw.isEmpty()) {
            emptyList()
        } else {
            runCatching { JSONArray(raw).toListValue() }.getOrNull()
                ?: runCatching { JSONObject(raw).toMapValue() }.getOrNull()?.nestedListValue()
                ?: emptyList()
        }
    }
    else -> asRecord()?.nestedListValue().orEmpty()
}

/**
 * "data" wins when it has entries; otherwise "list" is used, so {"data": [], "list": [1]} gives
 * [1].
 */
private fun Map<String, Any?>.nestedListValue(): List<Any?> =
    this["data"].asAnyList().takeIf { it.isNotEmpty() }
        ?: this["list"].asAnyList().takeIf { it.isNotEmpty() }
        ?: emptyList()

/**
 * Numbers and booleans are stringified, for example 12.5 gives "12.5". Maps, lists and other types
 * give the default.
 */
private fun Any?.asText(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Numbers are truncated toward zero, so 3.9 gives 3, but the string "3.9" fails toLongOrNull and
 * gives the default.
 */
private fun Any?.asLong(defaultValue: Long = 0): Long = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Long -> this
    is Int -> toLong()
    is Number -> toLong()
    is String -> this.trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * Like asLong, but it keeps fractions: the string " 2.5 " gives 2.5 after trimming.
 */
private fun Any?.asDouble(defaultValue: Double = 0.0): Double = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Double -> this
    is Number -> toDouble()
    is String -> this.trim().toDoubleOrNull() ?: defaultValue
    is Boolean -> if (this) 1.0 else 0.0
    else -> defaultValue
}

/**
 * Numbers go through toInt, so 0.5 reads as false. Strings are true only for "1" or "true" in any
 * case after trimming, so "yes" is false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> this.trim().lowercase() in setOf("1", "true")
    else -> defaultValue
}

/**
 * Nested objects and arrays are converted recursively through toJsonValue, and JSONObject.NULL
 * becomes null.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> = buildMap {
    keys().forEach { key ->
        put(key, opt(key).toJsonValue())
    }
}

/**
 * The list is presized to the array length and filled in index order.
 */
private fun JSONArray.toListValue(): List<Any?> = buildList(length()) {
    for (index in 0 until length()) {
        add(opt(index).toJsonValue())
    }
}

/**
 * Leaves strings, numbers and booleans as they are; only JSON containers and the JSON null marker
 * are converted.
 */
private fun Any?.toJsonValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMapValue()
    is JSONArray -> toListValue()
    else -> this
}
