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

private const val GET_FAPIAO_API = "book/fapiao/getFapiao"

private const val GET_BILLS_API = "bill/getBills/byIds"

private const val CANCEL_FAPIAO_API = "book/fapiao/cancelFapiao"

private const val SEND_FAPIAO_API = "book/fapiao/sendFapiao"

private const val PRINT_FAPIAO_API = "book/fapiao/printFapiao"

private const val CAR_EDIT_ROUTE = "pages/book/car/create/create"

/**
 * Requires a dot in the domain, so "a.b+c@x-y.com" matches but "a@localhost" does not.
 */
private val emailRegex = Regex("^\\w+([-.+]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*\$")

private val detailsLogger = Logger("FapiaoDetails")

@Composable
fun BookFapiaoDetailsDetailsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val tabsState = remember { mutableStateOf<List<DetailsFapiaoItem>>(emptyList()) }
    // Page count is read lazily from the tab state, so the pager has zero pages until loading
    // fills the tabs.
    val pagerState = rememberPagerState(pageCount = { tabsState.value.size })
    val bookState = remember { mutableStateOf(DetailsBookInfo()) }
    val billState = remember { mutableStateOf(FapiaoBillInfo()) }
    val overviewAuthState = remember { mutableStateOf(true) }
    val tabIndexState = remember { mutableIntStateOf(0) }
    val navTitleState = remember { mutableStateOf("发票详情") }
    val tabs = tabsState.value
    val tabIndex = tabIndexState.intValue
    // Before tabs load, or with an out-of-range index, a default item stands in so the content
    // always has something to render.
    val current = tabs.getOrNull(tabIndex) ?: DetailsFapiaoItem()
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
        val targetTabs = tabsState.value
        if (targetTabs.isNotEmpty()) {
            // coerceIn would throw if lastIndex were below 0, so the non-empty check above must
            // come first; a stale index is clamped into range.
            val targetIndex = tabIndexState.intValue.coerceIn(0, targetTabs.lastIndex)
            // Scrolling only when the page differs keeps this effect and the swipe-follow effect
            // from triggering each other in a loop.
            if (pagerState.currentPage != targetIndex) pagerState.scrollToPage(targetIndex)
        }
    }
    // Follow pager swipes with the selected tab and title
    LaunchedEffect(pagerState.currentPage, tabs.size) {
        val page = pagerState.currentPage
        // The index check skips pages that are out of range while tabs reload, and the inequality
        // check avoids rewriting state the tab bar just set.
        if (page in tabsState.value.indices && page != tabIndexState.intValue) {
            tabIndexState.intValue = page
            navTitleState.value = navTitle(tabsState.value[page])
        }
    }
    DisposableEffect(Unit) {
        onDispose { }
    }
    FapiaoDetailsContent(
        navTitle = navTitleState.value,
        bill = billState.value,
        tabs = tabsState.value,
        tabIndex = tabIndexState.intValue,
        current = current,
        showBottomAction = showBottomAction(current),
        pagerState = pagerState,
        onBack = onBack,
        onBill = { onBill(onNavigate, overviewAuthState, billState) },
        onTabSelected = { index ->
            tabIndexState.intValue = index
            navTitleState.value = navTitle(tabsState.value[index])
            scope.launch { pagerState.animateScrollToPage(index) }
        },
        onInvalid = { onInvalid(overviewAuthState, tabsState, tabIndexState, bookState, scope, onBack) },
        onRedInvoice = { toRedInvoice(tabsState, current, scope, tabIndexState, navTitleState, pagerState) },
        onSend = { onSend(scope, tabsState, tabIndexState, bookState) },
        onPrint = { onPrint(tabsState, tabIndexState, bookState, scope) }
    )
}
