/*
 * Shows a screen for browsing the invoices passed in navigation params, with one tab and one pager
 * page per invoice that has a control code, each page holding details, an embedded preview and
 * void, send and print actions. BookFapiaoSelectListPage owns all state: the parsed route state,
 * the tab list, the selected index, the title and the pager state. A params change parses the map
 * with the tolerant as* converters, rebuilds the tabs and resets to the first tab. The selected
 * index follows the pager both ways: a tab click sets it and then scrolls the pager, and a settled
 * swipe sets it from the pager. Action handlers read the selected item from that shared state when
 * they run, confirm through modals, call the invoice service on the IO dispatcher and report the
 * reply's code and message with toasts or modals.
 */
package cn.valrorio.book.pages.book.fapiao.select

import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import cn.valrorio.common.components.PressSide
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Row
import kotlin.math.abs
import androidx.compose.ui.text.style.TextOverflow
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.services.displayService
import java.net.URLEncoder
import java.util.Locale
import kotlin.text.Charsets

private const val SEND_FAPIAO_API = "book/fapiao/sendFapiao"
private const val PRINT_FAPIAO_API = "book/fapiao/printFapiao"
private const val CANCEL_FAPIAO_API = "book/fapiao/cancelFapiao"
private const val EDIT_ROUTE: String = "pages/book/fapiao/edit/edit"

/**
 * Logger used only by the error branches of the cancel, send and print requests.
 */
private val listLogger = Logger("FapiaoList")

/**
 * 发票预览。
 */
@Composable
fun BookFapiaoSelectListPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Scope tied to this composition; request coroutines launched from it are cancelled when the
    // page leaves composition.
    val scope = rememberCoroutineScope()
    val routeState = remember { mutableStateOf(SelectListRouteState()) }
    val tabList = remember { mutableStateOf<List<SelectListFapiaoItem>>(emptyList()) }
    // The page count never drops below one. With no tabs the pager is not composed at all, because
    // the content shows an empty-state box instead.
    val pagerState = rememberPagerState(pageCount = { itemCountOrOne(tabList) })
    val currentTabIndex = remember { mutableIntStateOf(0) }
    val navTitle = remember { mutableStateOf("选择发票") }

    // Falls back to a placeholder item built only from the route's type when the index has no tab,
    // for example before the first params parse or when the list is empty.
    val current = tabList.value.getOrNull(currentTabIndex.intValue)
        ?: SelectListFapiaoItem(type = routeState.value.type)

    // params 变化即重建
    LaunchedEffect(params) {
        // The route state keeps the raw list, including items without a control code. The tabs
        // built on the next line drop those items, so the two lists can differ in size and order.
        val rs = params.toSelectListRouteState()
        routeState.value = rs
        tabList.value = rebuildSelectListTabs(rs.list)
        // The index is reset before any pager scroll, so the pager-settle effect below sees
        // settledPage equal to the index and does not apply it a second time.
        applyCurrent(tabList, currentTabIndex, navTitle, 0)
        if (tabList.value.isNotEmpty()) pagerState.scrollToPage(0)
    }

    // pager settle → 对齐当前 tab
    LaunchedEffect(pagerState.isScrollInProgress, pagerState.settledPage, tabList.value.size) {
        val settled = pagerState.settledPage
        // The index is applied only once scrolling has stopped. A tab click has already set the
        // index before its animated scroll, so settling on that page is a no-op here.
        if (!pagerState.isScrollInProgress &&
            settled in tabList.value.indices &&
            settled != currentTabIndex.intValue
        ) {
            applyCurrent(tabList, currentTabIndex, navTitle, settled)
        }
    }

    FapiaoSelectListContent(
        navTitle = navTitle.value,
        tabList = tabList.value,
        currentTabIndex = currentTabIndex.intValue,
        current = current,
        showBottomAction = current.showBottomAction(),
        pagerState = pagerState,
        onBack = onBack,
        onNewInvoice = { openNewInvoice(onNavigate, routeState) },
        onTab = { index -> onTabSelected(scope, tabList, currentTabIndex, navTitle, pagerState, index) },
        onInvalid = { onInvalid(tabList, currentTabIndex, routeState, scope, onBack) },
        onRed = { toRedInvoice(tabList, current, scope, currentTabIndex, navTitle, pagerState) },
        onSend = { onSend(scope, tabList, currentTabIndex, routeState) },
        onPrint = { onPrint(tabList, currentTabIndex, routeState, scope) },
    )
}

private val emailRegex = Regex("^\\w+([-.+]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$")

/**
 * Thin read/write helpers over the state holders created in BookFapiaoSelectListPage. Handlers are
 * passed the holders rather than their values, so they see the list and selection as they are at
 * call time, not as they were when the lambda was built.
 */
private fun routeState(state: MutableState<SelectListRouteState>): SelectListRouteState {
    return state.value
}

private fun fapiaoItems(state: MutableState<List<SelectListFapiaoItem>>): List<SelectListFapiaoItem> {
    return state.value
}

private fun itemCountOrOne(state: MutableState<List<SelectListFapiaoItem>>): Int {
    return fapiaoItems(state).size.coerceAtLeast(1)
}

private fun selectedIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun currentTitle(state: MutableState<String>): String {
    return state.value
}

private fun setSelectedIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setCurrentTitle(state: MutableState<String>, title: String) {
    state.value = title
}

/**
 * Sets the selected index and nav title together so the two never disagree. An empty list resets
 * to index 0 and the default title; otherwise the index is clamped, so with 3 tabs a request for 7
 * selects 2 and -1 selects 0.
 */
private fun applyCurrent(
    state: MutableState<List<SelectListFapiaoItem>>,
                         selectedIndex: MutableIntState,
                         currentTitle: MutableState<String>,
                         index: Int
) {
    if (fapiaoItems(state).isEmpty()) {
        setSelectedIndex(selectedIndex, 0)
        setCurrentTitle(currentTitle, "选择发票")
        return
    }
    val safeIndex = index.coerceIn(0, fapiaoItems(state).lastIndex)
    setSelectedIndex(selectedIndex, safeIndex)
    setCurrentTitle(currentTitle, fapiaoItems(state)[safeIndex].navTitle())
}

/**
 * Unlike applyCurrent, this ignores out-of-range indices instead of clamping them. The index and
 * title change immediately; the pager scroll follows asynchronously in scope.
 */
private fun switchTab(
    scope: CoroutineScope,
                      state: MutableState<List<SelectListFapiaoItem>>,
                      selectedIndex: MutableIntState,
                      currentTitle: MutableState<String>,
                      pagerState: PagerState,
                      index: Int,
                      animate: Boolean = false
) {
    if (index < 0 || index >= fapiaoItems(state).size) return
    applyCurrent(state, selectedIndex, currentTitle, index)
    scope.launch {
        if (animate) pagerState.animateScrollToPage(index) else pagerState.scrollToPage(index)
    }
}

/**
 * Navigates to the edit page with the route's bill, book, type, target and closed flag. It
 * searches the full route list, not the tab list, because items without a control code never
 * become tabs.
 */
private fun openNewInvoice(
    onPageNavigate: (String, Map<String, Any?>) -> Unit,
    routeState: MutableState<SelectListRouteState>
) {
    // Latest invoice without a control code serves as the template for the new one
    val baseItem = routeState(routeState).list.lastOrNull { it.controlCode.trim().isEmpty() }
    val params = mutableMapOf<String, Any?>(
        "bill" to routeState(routeState).bill.raw,
        "book" to routeState(routeState).book.toRouteMap(),
        "type" to routeState(routeState).type,
        "target" to routeState(routeState).target,
        "closed" to routeState(routeState).closed
    )
    // The "fapiao" key is added only when a template item exists, so the edit page can tell a
    // fresh invoice from one based on an existing record.
    if (baseItem != null) params["fapiao"] = baseItem.raw
    // The route literal here matches EDIT_ROUTE.
    onPageNavigate("pages/book/fapiao/edit/edit", params)
}

/**
 * Jumps to the tab whose id equals the given item's redId, with animation. Nothing happens if that
 * invoice is not among the tabs, for example when it has no control code or a type other than 0, 1
 * or 2.
 */
private fun toRedInvoice(
    items: MutableState<List<SelectListFapiaoItem>>,
                         item: SelectListFapiaoItem,
                         scope: CoroutineScope,
                         selectedIndex: MutableIntState,
                         currentTitle: MutableState<String>,
                         pagerState: PagerState
) {
    val index = items.value.indexOfFirst { it.id == item.redId }
    if (index >= 0) switchTab(scope, items, selectedIndex, currentTitle, pagerState, index, true)
}

/**
 * Runs only after both confirmations in onInvalid. It re-reads the selected item at that moment
 * and returns silently if the selection no longer points at a tab.
 */
private fun doCancel(
    scope: CoroutineScope,
                     items: MutableState<List<SelectListFapiaoItem>>,
                     selectedIndex: MutableIntState,
                     routeState: MutableState<SelectListRouteState>,
                     onNavigateBack: () -> Unit
) {
    val item = items.value.getOrNull(selectedIndex(selectedIndex)) ?: return
    // The request is the item's full raw map with userId and bookId added; a raw field with either
    // name is overwritten.
    val requestData = item.raw.toMutableMap().apply {
        put("userId", userService.user.userId)
        put("bookId", routeState(routeState).book.bookId)
    }
    scope.launch {
        Uni.showLoading("请稍后...")
        try {
            // The reply is read as a map through responseCode and responseMessage, so either a
            // "code" or a "status" field is accepted.
            val result = withContext(Dispatchers.IO) { cancelFapiao(requestData) }
            Uni.hideLoading()
            if (result.responseCode() != 200) {
                Uni.showFailToast(result.responseMessage("作废失败"))
            } else {
                Uni.showSuccessToast("作废成功")
                // Pauses one second after the success toast, then leaves the page through
                // onNavigateBack. This runs in the composition scope, so the back call is skipped
                // if the page is disposed first.
                delay(1000)
                onNavigateBack()
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            // Loading is hidden first, then cancellation is rethrown so a cancelled coroutine is
            // not reported as a network failure.
            if (e is CancellationException) throw e
            listLogger.error("[FapiaoList] cancel error", e.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Guard order: no selection, then missing cancelFp permission, then an item that points at an
 * original invoice (originalId > 0), which is refused with a toast. Only then come two
 * confirmation modals in a row.
 */
private fun onInvalid(
    items: MutableState<List<SelectListFapiaoItem>>,
                      selectedIndex: MutableIntState,
                      routeState: MutableState<SelectListRouteState>,
                      scope: CoroutineScope,
                      onNavigateBack: () -> Unit
) {
    val item = items.value.getOrNull(selectedIndex(selectedIndex)) ?: return
    if (!routeState(routeState).book.cancelFp) {
        Uni.showModal(content = "您暂无权限作废或红冲发票，请联系账本管理员开通权限", showCancel = false)
        return
    }
    if (item.originalId > 0) {
        Uni.showToast("该发票无法作废")
        return
    }
    val text = "发票号码${item.iNo} ${item.typeName()}发票"
    Uni.showModal(
        content = "确定作废${text}吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        success = { first ->
            if (first.confirm) {
                // The second, warning-titled modal opens only after the first was confirmed.
                // Cancelling either one leaves everything unchanged.
                Uni.showModal(
                    title = "⚠️",
                    content = "您确定需要作废此发票？",
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "确定"
                ) { second ->
                    if (second.confirm) doCancel(scope, items, selectedIndex, routeState, onNavigateBack)
                }
            }
        }
    )
}

/**
 * The address is validated before the selection is read, so a bad address shows a toast even when
 * nothing is selected. Only the item's id is sent, together with the user, book and address, not
 * its raw map.
 */
private fun sendEmail(
    scope: CoroutineScope,
                      items: MutableState<List<SelectListFapiaoItem>>,
                      selectedIndex: MutableIntState,
                      routeState: MutableState<SelectListRouteState>,
                      emailValue: String
) {
    val email = emailValue.trim()
    if (!emailRegex.matches(email)) {
        Uni.showToast("请输入正确的邮箱地址")
        return
    }
    val item = items.value.getOrNull(selectedIndex(selectedIndex)) ?: return
    val requestData = mapOf(
        "userId" to userService.user.userId,
        "bookId" to routeState(routeState).book.bookId,
        "id" to item.id,
        "email" to email
    )
    scope.launch {
        Uni.showLoading("请稍后...")
        try {
            val result = withContext(Dispatchers.IO) { sendFapiao(requestData) }
            Uni.hideLoading()
            if (result.responseCode() == 200) Uni.showSuccessToast("发送成功")
            else Uni.showFailToast(result.responseMessage("发送失败"))
        } catch (e: Exception) {
            // Unlike doCancel, this branch does not single out CancellationException, so it is
            // handled like any other error.
            Uni.hideLoading()
            listLogger.error("[FapiaoList] sendEmail error", e.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Collects the address in an editable modal limited to 50 characters. Validation happens in
 * sendEmail only after the user taps the confirm button.
 */
private fun onSend(
    scope: CoroutineScope,
    items: MutableState<List<SelectListFapiaoItem>>,
    selectedIndex: MutableIntState,
    routeState: MutableState<SelectListRouteState>,
) {
    Uni.showModal(
        title = "接收发票邮箱地址",
        content = "",
        showCancel = true,
        cancelText = "取消",
        confirmText = "发送",
        editable = true,
        placeholderText = "请输入接收邮箱地址",
        maxLength = 50
    ) { result ->
        if (result.confirm) {
            sendEmail(scope, items, selectedIndex, routeState, result.content)
        }
    }
}

/**
 * Sends the user, book and selected item id. A non-200 reply shows the server message in a modal
 * instead of a toast, and falls back to a generic text when the message is blank.
 */
private fun doPrint(
    scope: CoroutineScope,
    items: MutableState<List<SelectListFapiaoItem>>,
    selectedIndex: MutableIntState,
    routeState: MutableState<SelectListRouteState>,
) {
    val item = fapiaoItems(items).getOrNull(selectedIndex(selectedIndex)) ?: return
    val requestData = mapOf(
        "userId" to userService.user.userId,
        "bookId" to routeState(routeState).book.bookId,
        "id" to item.id,
    )
    scope.launch {
        Uni.showLoading("请稍后...")
        try {
            val data = withContext(Dispatchers.IO) {
                printFapiao(requestData)
            }
            Uni.hideLoading()
            if (data.responseCode() == 200) {
                Uni.showToast("正在打印...")
            } else {
                Uni.showModal(
                    title = "开票宝提示",
                    content = data.responseMessage("打印失败，请稍后再试"),
                    showCancel = false
                )
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            listLogger.error("[FapiaoList] doPrint error", e.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Printing needs the printFp permission and is refused for items with a nonblank invoice URL,
 * which this code treats as electronic. Otherwise the user must confirm that the paper invoice
 * loaded in the printer has number iNo before doPrint runs.
 */
private fun onPrint(
    items: MutableState<List<SelectListFapiaoItem>>,
    selectedIndex: MutableIntState,
    routeState: MutableState<SelectListRouteState>,
    scope: CoroutineScope,
) {
    val item = fapiaoItems(items).getOrNull(selectedIndex(selectedIndex)) ?: return
    if (!routeState(routeState).book.printFp) {
        Uni.showModal(content = "您暂无权限打印发票，请联系账本管理员开通权限", showCancel = false)
        return
    }
    if (item.invoice.trim().isNotEmpty()) {
        Uni.showModal(content = "该发票是电子发票一般不需要打印，如需打印请登录车商记电脑端打印", showCancel = false)
        return
    }
    Uni.showModal(
        content = "请确定发票打印机上准备打印的纸质发票号码是${item.iNo}吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm) {
            doPrint(scope, items, selectedIndex, routeState)
        }
    }
}

/**
 * Entry point for tab taps; the only difference from switchTab is that animation is always on.
 */
internal fun onTabSelected(
    scope: CoroutineScope,
    items: MutableState<List<SelectListFapiaoItem>>,
    selectedIndex: MutableIntState,
    tab: MutableState<String>,
    pagerState: PagerState,
    index: Int,
) {
    switchTab(scope, items, selectedIndex, tab, pagerState, index, true)
}

/**
 * Adapter for callers whose maps have non-null values. The navigate callback's argument map is
 * cast back to Map<String, Any> before it is forwarded.
 */
@Composable
fun CashbookFapiaoSelectListPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookFapiaoSelectListPage(params = params, onBack = onBack, onNavigate = { route, args -> onNavigate(route, args as Map<String, Any>) })
}

/** 新开发票按钮按压效果收紧的一侧。 */
private val newInvoiceButtonTightSides: Set<PressSide> = setOf(PressSide.Left)

/**
 * 使用 HorizontalPager 承载多页面
 * */
@Composable
private fun FapiaoSelectListContent(
    navTitle: String,
    tabList: List<SelectListFapiaoItem>,
    currentTabIndex: Int,
    current: SelectListFapiaoItem,
    showBottomAction: Boolean,
    pagerState: PagerState,
    onBack: () -> Unit,
    onNewInvoice: () -> Unit,
    onTab: (Int) -> Unit,
    onInvalid: () -> Unit,
    onRed: () -> Unit,
    onSend: () -> Unit,
    onPrint: () -> Unit,
) {
    val colorWhite = colorResource(R.color.color_FFFFFF)
    val colorTabLine = colorResource(R.color.color_DCDCDC)
    val colorBlack = colorResource(R.color.color_000000)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorWhite),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = navTitle,
            showBack = true,
            onBackClick = onBack,
            rightButton = {
                Box(
                    modifier = Modifier
                        .height(44.dp)
                        .pressEffectClickable(
                            position = PressPosition.Right,
                            tightSides = newInvoiceButtonTightSides,
                            edgeContentInset = 15.dp,
                            onClick = onNewInvoice,
                        ),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    Text(
                        text = "新开发票",
                        color = colorBlack,
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = getDisplayService().getFontSize(18f).sp,
                    )
                }
            },
        )

        if (tabList.isNotEmpty()) {
            FapiaoSelectTabs(
                tabs = tabList,
                currentTabIndex = currentTabIndex,
                dividerColor = colorTabLine,
                onTab = onTab,
            )

            val pageBackground = colorWhite
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(pageBackground),
            ) { page ->
                FapiaoSelectListPage(
                    list = tabList,
                    backgroundColor = pageBackground,
                    currentIndex = currentTabIndex,
                    compact = showBottomAction,
                    page = page,
                )
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorWhite),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "暂无发票",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                )
            }
        }

        if (showBottomAction) {
            FapiaoSelectBottomActions(
                item = current,
                dividerColor = colorTabLine,
                onInvalid = onInvalid,
                onRed = onRed,
                onSend = onSend,
                onPrint = onPrint,
            )
        }
    }
}

// One page of the horizontal pager: the content of the tab shown on that page.
@Composable
private fun PagerScope.FapiaoSelectListPage(
    list: List<SelectListFapiaoItem>,
    backgroundColor: Color,
    currentIndex: Int,
    compact: Boolean,
    page: Int
) {
    val item = list.getOrNull(page) ?: return
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        FapiaoSelectTabContent(item = item, show = page == currentIndex)
        Spacer(modifier = Modifier.height(if (compact) 10.dp else 24.dp))
    }
}

@Composable
private fun FapiaoSelectTabs(tabs: List<SelectListFapiaoItem>, currentTabIndex: Int, dividerColor: Color, onTab: (Int) -> Unit) {
    val selectedTextColor = colorResource(R.color.color_000000)
    val normalColor = colorResource(R.color.color_606060)
    val selectedColor = colorResource(R.color.color_C40000)
    val listState = rememberLazyListState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(43.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.5.dp),
            state = listState,
            verticalAlignment = Alignment.CenterVertically
        ) {
            itemsIndexed(
                items = tabs,
                key = { _, item -> "${item.type}-${item.id}-${item.name}" }
            ) { index, item ->
                val isSelected: Boolean = index == currentTabIndex
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clickable { onTab(index) }
                        .padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = item.name,
                        color = if (isSelected) selectedTextColor else normalColor,
                        fontSize = 14.sp
                    )
                    // Underline marking the selected tab
                    Spacer(
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .width(20.dp)
                            .height(2.dp)
                            .background(if (isSelected) selectedColor else Color.Transparent)
                    )
                }
            }
        }
        // Keep the current tab scrolled into view
        LaunchedEffect(currentTabIndex, tabs.size) {
            if (currentTabIndex in tabs.indices) {
                listState.animateScrollToItem(currentTabIndex)
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

@Composable
private fun FapiaoSelectTabContent(item: SelectListFapiaoItem, show: Boolean) {
    val bg = colorResource(id = R.color.color_FFFFFF)
    // Without a saved invoice only a placeholder text is shown
    if (item.id <= 0L || item.iNo.trim().isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(bg),
            contentAlignment = Alignment.Center
        ) {
            val tips = "暂无${item.typeName()}发票"
            Text(
                text = tips,
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp,
                lineHeight = getDisplayService().getFontSize(16f).sp,
            )
        }
        return
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The amount is shown with its sign. For example -1234.5 is shown as "￥-1,234.50", while
        // the original-amount row below shows "￥1,234.50".
        val amount = "￥" + item.amount.formatInvoiceAmount()
        FapiaoSelectInfoRow(
            leftTitle = "发票号码",
            leftValue = item.iNo,
            rightTitle = "开票金额",
            rightValue = amount,
            highlight = item.originalId > 0,
            rightRemark = if (item.type == 2) {
                if (item.isTax) "含税" else "不含税"
            } else {
                ""
            },
        )
        if (item.originalId > 0) {
            FapiaoSelectInfoRow(
                leftTitle = "原发票号码",
                leftValue = item.originalNo,
                rightTitle = "原发票金额",
                rightValue = "￥" + abs(item.amount).formatInvoiceAmount(),
                highlight = false,
            )
        }
        // Type 0 labels the party rows as buyer and every other type as seller; the fields read
        // are the same sName, sCode, sAddress and sPhone either way.
        val partyTitle = if (item.type == 0) "买方" else "卖方"
        FapiaoSelectSingleRow(title = "${partyTitle}名称", value = item.sName)
        FapiaoSelectSingleRow(title = "${partyTitle}代码", value = item.sCode)
        FapiaoSelectSingleRow(title = "${partyTitle}住址", value = item.sAddress)
        FapiaoSelectSingleRow(title = "${partyTitle}电话", value = item.sPhone)
        FapiaoSelectMakeInfoRow(item = item)
        val invoiceUrl = item.webUrl()
        // The WebView has a fixed 520 dp height because this column sits inside a verticalScroll,
        // which gives its children no height limit to fill.
        if (show && invoiceUrl.isNotEmpty()) {
            FapiaoSelectInvoiceWebView(
                url = invoiceUrl,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(520.dp),
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
    }
}

@Composable
private fun FapiaoSelectInfoRow(
    leftTitle: String,
    leftValue: String,
    rightTitle: String,
    rightValue: String,
    highlight: Boolean,
    rightRemark: String = "",
) {
    val color = colorResource(
        id = if (highlight) R.color.color_C40000 else R.color.color_000000,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FapiaoSelectPairText(
            title = leftTitle,
            value = leftValue,
            valueColor = color,
            modifier = Modifier.weight(1f),
        )
        FapiaoSelectPairText(
            title = rightTitle,
            value = rightValue,
            valueColor = color,
            modifier = Modifier.weight(1f),
            taxText = rightRemark,
            horizontalArrangement = Arrangement.End,
        )
    }
    HorizontalDivider(
        color = colorResource(id = R.color.color_DCDCDC),
        thickness = 0.5.dp,
    )
}

/**
 * Label, single-line value and an optional small remark in parentheses. The value is ellipsized,
 * while label and remark are limited to one line.
 */
@Composable
private fun FapiaoSelectPairText(
    title: String,
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier,
    taxText: String = "",
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(id = R.color.color_606060),
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(15f).sp,
            maxLines = 1
        )
        Text(
            text = value,
            modifier = Modifier.padding(start = 5.dp),
            color = valueColor,
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // 税额文本为空时不显示括号部分
        if (taxText.isNotEmpty()) {
            Text(
                text = "(${taxText})",
                modifier = Modifier.padding(start = 3.dp),
                color = colorResource(id = R.color.color_606060),
                fontSize = getDisplayService().getFontSize(12f).sp,
                lineHeight = getDisplayService().getFontSize(14f).sp,
                maxLines = 1
            )
        }
    }
}

/**
 * Full-width label and value row. The value takes the remaining width and is ellipsized at one
 * line, followed by a hairline divider.
 */
@Composable
private fun FapiaoSelectSingleRow(title: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(id = R.color.color_606060),
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(15f).sp,
            maxLines = 1
        )
        Text(
            text = value,
            modifier = Modifier
                .padding(start = 10.dp)
                .weight(1f),
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(id = R.color.color_DCDCDC)
    )
}

@Composable
private fun FapiaoSelectMakeInfoRow(item: SelectListFapiaoItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // left
        Text(
            text = "开票人/时间：${item.makeName} ${item.makeTime}",
            modifier = Modifier.weight(1f),
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp,
            lineHeight = getDisplayService().getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // mid-margin
        Spacer(modifier = Modifier.width(8.dp))
        // right: 作废状态优先于红冲状态显示
        if (item.isInvalid) {
            FapiaoSelectStatusTag("已作废", R.color.color_C4C4C4)
        } else if (item.redId > 0){
            FapiaoSelectStatusTag("已红冲", R.color.color_C40000)
        }
    }
}

@Composable
private fun FapiaoSelectStatusTag(
    text: String,
    backgroundColorRes: Int
) {
    val display = getDisplayService()
    Text(
        text = text,
        modifier = Modifier
            .background(colorResource(backgroundColorRes), RoundedCornerShape(3.dp))
            .padding(start = 6.dp, top = 2.dp, end = 6.dp, bottom = 2.dp),
        color = colorResource(R.color.color_save_text),
        fontSize = display.getFontSize(11f).sp,
        lineHeight = display.getFontSize(13f).sp
    )
}

@Composable
private fun FapiaoSelectInvoiceWebView(
    url: String,
    modifier: Modifier = Modifier
) {
    // The factory builds and configures the view once. update reloads only when the requested URL
    // differs from the view's current URL, so recompositions do not restart loading.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                // JavaScript and DOM storage are switched on for the loaded page. A plain
                // WebViewClient keeps link navigation inside this view.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                webViewClient = WebViewClient()
                loadUrl(url)
            }
        },
        modifier = modifier,
        update = { webView ->
            if (webView.url != url) {
                webView.loadUrl(url)
            }
        },
        onRelease = { webView ->
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.destroy()
        }
    )
}

@Composable
private fun FapiaoSelectBottomActions(
    item: SelectListFapiaoItem,
    dividerColor: Color,
    onInvalid: () -> Unit,
    onRed: () -> Unit,
    onSend: () -> Unit,
    onPrint: () -> Unit
) {
    val redBtn = colorResource(R.color.color_C40000)
    val grayBtn = colorResource(R.color.color_C4C4C4)
    val orangeBtn = colorResource(R.color.color_F68B00)
    val btnText = colorResource(R.color.color_save_text)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .imePadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An item that already has a red invoice (redId > 0) offers navigation to it instead
            // of voiding.
            if (item.redId <= 0L) {
                FapiaoSelectActionButton(
                    text = "作废${item.typeName()}发票",
                    backgroundColor = grayBtn,
                    textColor = btnText,
                    modifier = Modifier.weight(1f),
                    onClick = onInvalid
                )
            } else {
                FapiaoSelectActionButton(
                    text = "查看红冲发票",
                    backgroundColor = redBtn,
                    textColor = btnText,
                    modifier = Modifier.weight(1f),
                    onClick = onRed
                )
            }
            Spacer(Modifier.width(10.dp))
            FapiaoSelectActionButton(
                text = "发送${item.typeName()}发票",
                backgroundColor = redBtn,
                textColor = btnText,
                modifier = Modifier.weight(1f),
                onClick = onSend
            )
            Spacer(Modifier.width(10.dp))
            FapiaoSelectActionButton(
                text = "打印${item.typeName()}发票",
                backgroundColor = orangeBtn,
                textColor = btnText,
                modifier = Modifier.weight(1f),
                onClick = onPrint
            )
        }
    }
}

/**
 * Local preview page used by webUrl when an item has no invoice or PDF address; it receives id and
 * type as query parameters.
 */
private const val FAPIAO_PREVIEW_URL = "file:///android_res/raw/hybrid/html/fapiao.html"

@Composable
private fun FapiaoSelectActionButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .background(backgroundColor, RoundedCornerShape(21.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = displayService.getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * The payload may sit under "param" or "data", or be the map itself, in that order. Each value may
 * be a map, a JSONObject or a JSON string because asRecord accepts all three. List entries that
 * are not records are dropped.
 */
private fun Map<String, Any?>.toSelectListRouteState(): SelectListRouteState {
    val source = this["param"].asRecord() ?: this["data"].asRecord() ?: this
    return SelectListRouteState(
        list = source["list"].asAnyList().mapNotNull { it.asRecord()?.toSelectListFapiaoItem() },
        target = source["target"].asRecord()?.takeIf { it.isNotEmpty() } as Map<String, Any>?,
        type = source["type"].asInt(),
        book = source["book"].asRecord().toSelectListBookInfo(),
        bill = source["bill"].asRecord().toSelectListBillInfo(),
        closed = source["closed"].asBoolean()
    )
}

/**
 * A missing book gives bookId 0 and both permission flags false, so print and void are refused
 * until the flags arrive.
 */
private fun Map<String, Any?>?.toSelectListBookInfo(): SelectListBookInfo {
    val source = this ?: emptyMap()
    return SelectListBookInfo(
        bookId = source.readField("bookId").asLong(),
        printFp = source.readField("printFp").asBoolean(),
        cancelFp = source.readField("cancelFp").asBoolean()
    )
}

/**
 * raw keeps the whole bill map, which openNewInvoice forwards unchanged as "bill".
 */
private fun Map<String, Any?>?.toSelectListBillInfo(): SelectListBillInfo {
    val source = this ?: emptyMap()
    return SelectListBillInfo(
        billId = source.readField("billId").asLong(),
        raw = source as Map<String, Any>
    )
}

/**
 * Every field goes through readField, so prefixed key variants are also accepted. raw keeps the
 * source map for the edit page and for the void request.
 */
private fun Map<String, Any?>.toSelectListFapiaoItem(): SelectListFapiaoItem {
    return SelectListFapiaoItem(
        id = readField("id").asLong(),
        type = readField("type").asInt(),
        iType = readField("iType").asText(),
        iNo = readField("iNo").asText(),
        iCode = readField("iCode").asText(),
        controlCode = readField("controlCode").asText(),
        invoice = readField("invoice").asText(),
        pdf = readField("pdf").asText(),
        amount = readField("amount").asDouble(),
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
        isTax = readField("isTax").asBoolean(),
        raw = this as Map<String, Any>
    )
}

/**
 * Keeps only items with a nonblank control code and type 0, 1 or 2, grouped as purchase, sale,
 * then VAT, each group in input order. countType looks at other items of the same type with a
 * control code; if there are none the item is unnumbered. Example: two type-0 items with ids 5 and
 * 6 become "收购发票" and "收购发票2". A lone VAT item stays unnumbered. Items sharing one id exclude each
 * other, so both count as unnumbered.
 */
private fun rebuildSelectListTabs(list: List<SelectListFapiaoItem>): List<SelectListFapiaoItem> {
    fun countType(type: Int, excludeId: Long): Int {
        return list.count { it.type == type && it.id != excludeId && it.controlCode.trim().isNotEmpty() }
    }

    val purchase = mutableListOf<SelectListFapiaoItem>()
    val sale = mutableListOf<SelectListFapiaoItem>()
    val vat = mutableListOf<SelectListFapiaoItem>()
    list.forEach { item ->
        if (item.controlCode.trim().isEmpty()) return@forEach
        // Numbered only when another item of the same type exists; types other than 0, 1, 2 are dropped.
        val sameTypeIndex = when (item.type) {
            // The number is the group's running size plus one, so the first item of a multi-item
            // type gets 1, which decorateName leaves off, and later ones get 2, 3 and so on.
            0 -> if (countType(0, item.id) > 0) purchase.size + 1 else 1
            1 -> if (countType(1, item.id) > 0) sale.size + 1 else 1
            2 -> if (countType(2, item.id) > 0) vat.size + 1 else 1
            else -> return@forEach
        }
        when (item.type) {
            0 -> purchase += item.copy(name = item.decorateName(sameTypeIndex))
            1 -> sale += item.copy(name = item.decorateName(sameTypeIndex))
            else -> vat += item.copy(name = item.decorateName(sameTypeIndex))
        }
    }
    return purchase + sale + vat
}

/**
 * Builds the tab label from the type, the same-type number when above 1, and the status suffix.
 * Example: type 2, iType "028", number 2, voided gives "增值税电子专用发票2(已作废)".
 */
private fun SelectListFapiaoItem.decorateName(sameTypeIndex: Int): String {
    val base = when (type) {
        0 -> if (sameTypeIndex > 1) "收购发票$sameTypeIndex" else "收购发票"
        1 -> if (sameTypeIndex > 1) "销售发票$sameTypeIndex" else "销售发票"
        else -> {
            val kind = zzsPrefix()
            if (sameTypeIndex > 1) "增值税${kind}发票$sameTypeIndex" else "增值税${kind}发票"
        }
    }
    return base + statusSuffix()
}

/**
 * Voided items and placeholders without an id or number get no action bar.
 */
private fun SelectListFapiaoItem.showBottomAction(): Boolean {
    return id > 0L && iNo.trim().isNotEmpty() && !isInvalid
}

/**
 * Returns an empty string for unknown types, so button texts then read only the action plus "发票".
 */
private fun SelectListFapiaoItem.typeName(): String {
    return when (type) {
        0 -> "收购"
        1 -> "销售"
        2 -> "增值税"
        else -> ""
    }
}

/**
 * Can add both parts: "028" yields both pieces in order, "026" only the first and "004" only the
 * second. Any other code yields an empty string.
 */
private fun SelectListFapiaoItem.zzsPrefix(): String {
    return buildString {
        if (iType == "026" || iType == "028") append("电子")
        if (iType == "004" || iType == "028") append("专用")
    }
}

/**
 * Used as the nav title for the selected tab. The default-title branch covers types that never
 * become tabs.
 */
private fun SelectListFapiaoItem.navTitle(): String {
    return when (type) {
        0 -> "收购发票 $iNo"
        1 -> "销售发票 $iNo"
        2 -> "增值税${zzsPrefix()}发票 $iNo"
        else -> "选择发票"
    }
}

/**
 * A voided item shows only the void suffix even when it also has a red invoice.
 */
private fun SelectListFapiaoItem.statusSuffix(): String {
    return when {
        isInvalid -> "(已作废)"
        redId > 0L -> "(已红冲)"
        else -> ""
    }
}

/**
 * NaN and infinite values print as "0". Locale.US fixes the comma grouping and dot decimal
 * whatever the device locale, so 1234567.891 becomes "1,234,567.89".
 */
private fun Double.formatInvoiceAmount(): String {
    if (!isFinite()) return "0"
    return String.format(Locale.US, "%,.2f", this)
}

/**
 * Chooses the preview source in order: the invoice address, then the PDF address (both wrapped in
 * a remote PDF viewer page as an encoded query parameter), then the local preview page when the
 * item has an id. Otherwise it returns an empty string, and no WebView is shown.
 */
private fun SelectListFapiaoItem.webUrl(): String {
    val invoiceUrl = invoice.trim()
    if (invoiceUrl.isNotEmpty()) return "https://www.docs-viewer.example/pdf/pdf.html?url=${invoiceUrl.urlEncode()}"
    val pdfUrl = pdf.trim()
    if (pdfUrl.isNotEmpty()) return "https://www.docs-viewer.example/pdf/pdf.html?url=${pdfUrl.urlEncode()}"
    if (id > 0L) return "${FAPIAO_PREVIEW_URL}?id=$id&type=$type"
    return ""
}

private fun String.urlEncode(): String {
    // URLEncoder encodes for forms and turns spaces into "+". Literal plus signs are already
    // encoded as %2B, so replacing "+" touches only former spaces: "a b" becomes "a%20b".
    return URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")
}

// Tries the plain key first, then the "__" and "__ob_" prefixed variants.
private fun Map<String, Any?>.readField(name: String): Any? {
    // Because ?: also skips present keys whose value is null, an explicit null under the plain
    // name falls through to the prefixed variants.
    return this[name] ?: this["__$name"] ?: this["__ob_$name"]
}

/**
 * The Long.MIN_VALUE default marks a missing or unparseable "code"; only then is "status" used.
 * {"code":"200"} gives 200. {"status":200} gives 200. A reply with neither gives 0.
 */
private fun Map<String, Any?>.responseCode(): Int {
    val value = this["code"].asLong(Long.MIN_VALUE)
    return if (value != Long.MIN_VALUE) value.toInt() else this["status"].asInt()
}

private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    // Number and Boolean messages are turned into text. A missing or blank "msg" gives the
    // caller's default.
    return this["msg"].asText(defaultValue).takeIf { it.isNotBlank() } ?: defaultValue
}

/**
 * Normalizes an object-like value to a map with String keys: Map keys go through toString,
 * JSONObject values are converted deeply, and strings are parsed as JSON objects. A parse failure
 * or any other type gives null.
 */
private fun Any?.asRecord(): Map<String, Any?>? =
    when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMapValue(this)
        is String -> runCatching { toMapValue(JSONObject(trim())) }.getOrNull()
        else -> null
    }

/**
 * Lists pass through unchanged and JSON arrays are converted. A string is tried first as a JSON
 * array, then as an object holding a nested list. A map or JSONObject also yields its nested list.
 * Every failure gives an empty list.
 */
private fun Any?.asAnyList(): List<Any?> =
    when (this) {
        null, JSONObject.NULL -> emptyList()
        is List<*> -> this
        is JSONArray -> toListValue(this)
        is String -> {
            val trimmed = trim()
            if (trimmed.isEmpty()) {
                emptyList()
            } else {
                val arrayValue = runCatching { toListValue(JSONArray(trimmed)) }.getOrNull()
                if (arrayValue != null) {
                    arrayValue
                } else {
                    runCatching { toMapValue(JSONObject(trimmed)) }.getOrNull()?.nestedListValue() ?: emptyList()
                }
            }
        }
        else -> asRecord()?.nestedListValue() ?: emptyList()
    }

// A list wrapped in an object is looked up under "data" first, then "list".
private fun Map<String, Any?>.nestedListValue(): List<Any?> {
    // Recursive through asAnyList, so {"data":{"list":[…]}} resolves to the inner list. An empty
    // "data" list falls through to "list".
    val dataList = this["data"].asAnyList()
    if (dataList.isNotEmpty()) return dataList
    val listValue = this["list"].asAnyList()
    if (listValue.isNotEmpty()) return listValue
    return emptyList()
}

/**
 * Strings are returned untrimmed; numbers and booleans use toString. Maps, lists and other objects
 * give the default.
 */
private fun Any?.asText(defaultValue: String = ""): String =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        else -> if (this is Number || this is Boolean) toString() else defaultValue
    }

/**
 * Fractional numbers are truncated, so 3.9 becomes 3, but the string "3.9" fails toLongOrNull and
 * gives the default. Booleans map to 1 or 0.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Long -> this
        is Int -> toLong()
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }

/**
 * Same rules as asLong at Int width. Number.toInt also truncates, so 3.9 becomes 3.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }

/**
 * Commas are removed from strings before parsing, so "1,234.50" becomes 1234.5. Unparseable
 * strings give the default.
 */
internal fun Any?.asDouble(defaultValue: Double = 0.0): Double =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Double -> this
        is Number -> toDouble()
        is String -> trim().replace(",", "").toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }

/**
 * Numbers are true when their truncated int is nonzero, so 0.5 is false. Any string other than
 * "1", "true" or "yes" (case-insensitive, trimmed) is false, not the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "yes" -> true
            else -> false
        }
        else -> defaultValue
    }

/**
 * Deep conversion: nested objects and arrays become maps and lists, and JSONObject.NULL becomes
 * null. Key order follows the JSONObject's iterator.
 */
private fun toMapValue(value: JSONObject): Map<String, Any?> =
    buildMap {
        val keys = value.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, value.opt(key).toJsonValue())
        }
    }

/**
 * Presized with the array length; opt returns null for a missing index, so entries are never
 * skipped.
 */
private fun toListValue(value: JSONArray): List<Any?> =
    buildList(value.length()) {
        for (index in 0 until value.length()) {
            add(value.opt(index).toJsonValue())
        }
    }

/**
 * Scalars such as strings, numbers and booleans are returned as they are. Only the JSON container
 * types and the JSON null marker are converted.
 */
private fun Any?.toJsonValue(): Any? =
    when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMapValue(this)
        is JSONArray -> toListValue(this)
        else -> this
    }
