/*
 * Shows the four customer lists as pages of a horizontal pager under a nav bar and a tab row,
 * keeping the highlighted tab and the pager's page in step in both directions. Each tab's list
 * state comes from CustomerListUiStateStore keyed by user, book and tab type, and the store is
 * cleared for that user and book when the screen leaves composition. Event-bus subscriptions clear
 * pressed items when the list is shown again and switch to the first tab on request. One
 * date-picker overlay serves three of the tabs: a tab fills in a request through openDatePicker,
 * and closing the picker clears the request.
 */
package cn.valrorio.book.pages.book.customer.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.components.common.Common
import cn.valrorio.book.pages.book.customer.customer.components.fail.Fail
import cn.valrorio.book.pages.book.customer.customer.components.fail.FailDateRangeResult
import cn.valrorio.book.pages.book.customer.customer.components.my.My
import cn.valrorio.book.pages.book.customer.customer.components.my.MyDateRangeResult
import cn.valrorio.book.pages.book.customer.customer.components.my.MyPageState
import cn.valrorio.book.pages.book.customer.customer.components.success.Success
import cn.valrorio.book.pages.book.customer.customer.components.success.SuccessDateRangeResult
import cn.valrorio.book.services.asInt
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Route opened by the nav bar's right button, with the book id as its only parameter.
 */
private const val ROUTE_CUSTOMER_CREATE = "pages/book/customer/create/create"
/**
 * Date-type choices each tab's picker offers; every option is given the same yyyy-MM-dd format
 * when the picker is built.
 */
private val MY_DATE_TYPE_OPTIONS = listOf("新建日期", "最近跟进")
private val SUCCESS_DATE_TYPE_OPTIONS = listOf("销售日期", "收车日期")
private val FAIL_DATE_TYPE_OPTIONS = listOf("战败日期")

// The tabs whose lists the tree holds; id is the customer type each lists (the follow person page
// moves a customer among them by it), type the index their reload events and saved filters use
// (customer-page-reload-0 ... customer-page-reload-3).
internal val customerTabs = listOf(
    CustomerTabItem("我的客户", "my", 0),
    CustomerTabItem("公共客户", "common", 1),
    CustomerTabItem("已流失客户", "lost", 2),
    CustomerTabItem("已成交客户", "sold", 3)
)

/**
 * 页面：客户（我的客户、公共客户、已流失客户、已成交客户）
 *
 * 路由带入 index（打开的标签）。右上“新建”打开新建客户页，保存后列表经 customer.addCustomer 重载；
 * 点开的客户在新建页（编辑）里查看、修改与跟进。
 */
@Composable
fun Customer(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Rebuilt only when the params map changes; the tab index it reads is clamped further down, so
    // an out-of-range value still opens a valid tab.
    val route = remember(params) { CustomerPageParams(index = params["index"].asInt()) }
    val scope = rememberCoroutineScope()
    // Read once and remembered with no key, so the book stays fixed for as long as this screen
    // stays in composition.
    val bookId = remember { bookService.getBookId() }
    val userId = userService.user.userId
    // One state per tab, in customerTabs order, so listUiStates[page] belongs to that page; a
    // change of user gives a new set from the store.
    val listUiStates = remember(userId, bookId) { customerTabs.map { CustomerListUiStateStore.get(userId, bookId, it.type) } }
    val myPageState = remember { MyPageState() }
    // Clamps to the valid tab indices: an index of 7 opens tab 3 and -1 opens tab 0.
    val initialTab = route.index.coerceIn(0, customerTabs.lastIndex)
    val pagerState = rememberPagerState(initialPage = initialTab) { customerTabs.size }
    // Kept apart from the pager so a tapped tab is highlighted at once, before the page animation
    // has finished.
    var currentTab by remember { mutableIntStateOf(initialTab) }
    var datePickerRequest by remember { mutableStateOf<CustomerDatePickerRequest?>(null) }
    // The event listeners are registered only once, so they read the list states through this
    // holder to see the current list rather than the first one.
    val latestListUiStates = rememberUpdatedState(listUiStates)

    // Follows swipes: whenever the pager's current page changes, the highlighted tab changes with
    // it.
    LaunchedEffect(pagerState.currentPage) {
        currentTab = pagerState.currentPage
    }

    // The customer pages send customer-page-show as they close: the list is shown again, so an
    // item's pressed look (and its block on opening another customer) ends there.
    DisposableEffect(Unit) {
        val showSubscription = EventUtil.on("customer-page-show") {
            latestListUiStates.value.forEach { it.clearNavigationPress() }
        }
        // 公共客户's 接待 sends customer-toMyCustomer: 我的客户 reloads and is shown.
        val toMySubscription = EventUtil.on("customer-toMyCustomer") {
            // The first tab's list is told to reload before the pager is moved to it.
            EventUtil.fire("customer-page-reload-0", emptyMap<String, Any?>())
            currentTab = 0
            // Jumps to the page without animation; currentTab is set first, so the tab row changes
            // before the page does.
            scope.launch { pagerState.scrollToPage(0) }
        }
        // Both listeners are removed and the stored list states for this user and book are
        // dropped, so opening the screen again starts with fresh lists. userId is the value read
        // when the effect started.
        onDispose {
            EventUtil.off("customer-page-show", showSubscription)
            EventUtil.off("customer-toMyCustomer", toMySubscription)
            CustomerListUiStateStore.clear(userId, bookId)
        }
    }

    // Hides the keyboard, then shows the picker by storing a request; a second call replaces the
    // pending request, so only one picker is open at a time.
    fun openDatePicker(options: List<String>, dateType: String, startDate: String, endDate: String, activeDateField: Int, onConfirm: (DatePickerBothResult) -> Unit) {
        Uni.hideKeyboard()
        datePickerRequest = CustomerDatePickerRequest(options, dateType, startDate, endDate, activeDateField, onConfirm)
    }

    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The right button starts the report in the background and navigates at once, without
            // waiting for the report to finish.
            NavBar(
                title = "客户",
                rightText = "新建",
                onBackClick = onBack,
                onRightClick = {
                    scope.launch { reportCreateCustomerBehavior() }
                    onNavigate(ROUTE_CUSTOMER_CREATE, mapOf("bookId" to bookId))
                }
            )
            Row(
                modifier = Modifier.fillMaxWidth().height(44.dp).background(colorResource(R.color.color_FFFFFF)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each cell compares its index with currentTab, so exactly one tab is drawn as
                // selected.
                customerTabs.forEachIndexed { index, tab ->
                    CustomerTabCell(tab, currentTab == index) {
                        // Tapping the shown tab again reloads its list.
                        if (index == currentTab) {
                            // The reload event name carries the tab's type, which matches the list
                            // that listens for it.
                            EventUtil.fire("customer-page-reload-${tab.type}", emptyMap<String, Any?>())
                        } else {
                            currentTab = index
                            // currentTab changes before the animation starts; the LaunchedEffect
                            // above then keeps it in step as the pager's page changes.
                            scope.launch { pagerState.animateScrollToPage(index) }
                        }
                    }
                }
            }
            // Composing every page beyond the visible one keeps all four lists, with their scroll
            // positions and listeners, alive while other tabs are shown.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().weight(1f),
                beyondViewportPageCount = customerTabs.size
            ) { page ->
                when (customerTabs[page].type) {
                    // Pages are picked by tab type, so types 0, 1 and 2 map to their own lists and
                    // any other type falls to the sold list. Each page is active only while its
                    // index equals currentTab.
                    0 -> My(
                        isActive = currentTab == page,
                        bookId = bookId,
                        pageState = myPageState,
                        uiState = listUiStates[page],
                        modifier = Modifier.fillMaxSize(),
                        onBack = onBack,
                        onNavigate = onNavigate,
                        onDatePickerClick = { current, onConfirm ->
                            openDatePicker(MY_DATE_TYPE_OPTIONS, current.dateType, current.startDate, current.endDate, current.activeDateField) { result ->
                                onConfirm(MyDateRangeResult(result.dateType, result.startDate, result.endDate))
                            }
                        }
                    )
                    // The public list gets no date-picker callback, so only the other three tabs
                    // can open the overlay.
                    1 -> Common(
                        selected = currentTab == page,
                        listUiState = listUiStates[page],
                        modifier = Modifier.fillMaxSize(),
                        onNavigate = onNavigate
                    )
                    // Each date-picker callback turns the picker's shared result into its own
                    // tab's result type before passing it back.
                    2 -> Fail(
                        selected = currentTab == page,
                        bookId = bookId,
                        listUiState = listUiStates[page],
                        modifier = Modifier.fillMaxSize(),
                        onNavigate = onNavigate,
                        onOpenDateRange = { current, onConfirm ->
                            openDatePicker(FAIL_DATE_TYPE_OPTIONS, current.dateType, current.startDate, current.endDate, current.activeDateField) { result ->
                                onConfirm(FailDateRangeResult(result.dateType, result.startDate, result.endDate))
                            }
                        }
                    )
                    else -> Success(
                        selected = currentTab == page,
                        bookId = bookId,
                        listUiState = listUiStates[page],
                        modifier = Modifier.fillMaxSize(),
                        onBack = onBack,
                        onNavigate = onNavigate,
                        onOpenDateRange = { current, onConfirm ->
                            openDatePicker(SUCCESS_DATE_TYPE_OPTIONS, current.dateType, current.startDate, current.endDate, current.activeDateField) { result ->
                                onConfirm(SuccessDateRangeResult(result.dateType, result.startDate, result.endDate))
                            }
                        }
                    )
                }
            }
        }

        // Drawn last in the Box, so it sits above the lists; years run from 1999 to next year, and
        // onHide removes the request, which takes the picker out of composition.
        datePickerRequest?.let { request ->
            DatePickerBoth(
                dateTypeOptions = request.dateTypeOptions,
                dateTypeConfigList = request.dateTypeOptions.map { DatePickerBothDateTypeConfig(it, "yyyy-MM-dd") },
                dateType = request.dateType,
                startYear = 1999,
                endYear = LocalDate.now().year + 1,
                initialStartDate = request.startDate,
                initialEndDate = request.endDate,
                initialActiveDateField = request.activeDateField,
                onConfirm = request.onConfirm,
                onHide = { datePickerRequest = null }
            )
        }
    }
}

/**
 * Tab cells share the row width equally. The selected tab gets red bold text and a red bar; an
 * unselected tab's bar is white, the same colour as the row behind it.
 */
@Composable
private fun RowScope.CustomerTabCell(tab: CustomerTabItem, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.weight(1f).height(44.dp).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The font size passes through displayService.getFontSize, like the rest of the page's
        // text.
        Text(
            text = tab.name,
            color = colorResource(if (selected) R.color.color_C40000 else R.color.color_606060),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .width(36.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colorResource(if (selected) R.color.color_C40000 else R.color.color_FFFFFF))
        )
    }
}
