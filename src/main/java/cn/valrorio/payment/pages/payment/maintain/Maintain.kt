/*
 * Renders the purchase page for claim-query packages of one book and keeps its state in remembered
 * Compose state holders that are handed to top-level helpers. reloadData resolves a usable book
 * id, then loads the book, its package counter and the package list, and repairs the selected
 * index. The load is started when the page's book id changes, when the book manager reports a
 * change, when a book is picked on the books page, and on resume. A payment event name is
 * registered once per payment, and it is released after the first payload or when the page leaves
 * composition.
 */
package cn.valrorio.payment.pages.payment.maintain

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.Logger
import cn.valrorio.payment.R
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.MaintainItem
import cn.valrorio.payment.models.MaintainPkg
import cn.valrorio.payment.models.asLong
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.services.paymentService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableFloatState
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.models.UnifiedOrderParams
import kotlinx.coroutines.delay

private const val BOOKS_ROUTE = "pages/discover/books/books/books"

// The books page is opened with this event and fires it (sticky) with the picked book's "bookId".
private const val BOOK_SELECTED_EVENT = "payment.maintain.book.selected"

private const val PERMISSION_ROUTE = "pages/discover/car_maintain/permission/permission"

private const val PROTOCOL_ROUTE = "pages/common/protocol/protocol"

private const val RECORDS_ROUTE = "pages/payment/records/records"

private const val CASHIER_ROUTE = "pages/payment/cashier/cashier"

private val MaintainRed = Color(0XFFC40000)

private val MaintainWhite = Color(0XffffffFF)

private val logger = Logger("PaymentMaintain")

/**
 * Matches the fallback in ensureSelection, so the fourth package is preselected when at least four
 * exist.
 */
private const val DEFAULT_SELECTED_INDEX = 3

/**
 * 出险查询服务页。
 */
@Composable
fun PaymentMaintainPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val lifecycleOwner = LocalLifecycleOwner.current
    //记录当前页面车书ID
    val initialBookId = remember(params) { asLong(params["bookId"], bookService.getBookId()) }
    // Everything keyed on params starts fresh when the page receives a different argument map.
    val bookId = remember(params) { mutableLongStateOf(initialBookId) }
    val remoteBook = remember(params) { mutableStateOf<Book?>(bookService.getBook(initialBookId)) }
    val maintainPkg = remember(params) { mutableStateOf(MaintainPkg(initialBookId)) }
    val items = remember(params) { mutableStateOf<List<MaintainItem>>(emptyList()) }
    // This is only a starting value; ensureSelection corrects it once the package list arrives, or
    // sets it to -1 when there is none.
    val selectedIndex = remember(params) { mutableIntStateOf(DEFAULT_SELECTED_INDEX) }
    //我的订单状态
    val myOrderStatus = remember(params) { mutableStateOf("待付款") }
    //收银订单信息
    val priceInfo = remember(params) { mutableStateOf(CashierOrderInfo()) }
    //支付回调事件及等待状态
    val paymentEvent = remember(params) { mutableStateOf("") }
    val paymentWaiting = remember(params) { mutableStateOf(false) }
    //授权开关
    val agreed = remember(params) { mutableStateOf(false) }
    //左右抖动动画
    val shakeOffset = remember { mutableFloatStateOf(0f) }
    val shakeDuration = remember { mutableIntStateOf(100) }
    val packageId = remember { mutableStateOf("") }
    val loadedOnce = remember { mutableStateOf(false) }

    // requestPayment receives shakeOffset and shakeDuration, and the animated offset is passed to
    // the bottom bar.
    val shakeX by animateDpAsState(
        targetValue = shakeOffset.floatValue.dp,
        animationSpec = tween(durationMillis = shakeDuration.intValue),
        label = "maintainAgreeShake",
    )

    //颜色
    val bgColor = colorResource(R.color.color_F0F0F0)
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val blackColor = colorResource(R.color.color_000000)
    val grayColor = colorResource(R.color.color_A9A9A9)
    val textGrayColor = colorResource(R.color.color_606060)
    val borderColor = colorResource(R.color.color_C4C4C4)
    val grayBgColor = colorResource(R.color.color_DCDCDC)
    val textMainColor = colorResource(R.color.color_272727)
    val bookSelectorColor = colorResource(R.color.color_000000)

    // If reloadData resolves a different id and writes it into bookId, this effect restarts once
    // and loads again for that id.
    LaunchedEffect(bookId.longValue) {
        reloadData(this, remoteBook, bookId, maintainPkg, items, selectedIndex, bookId.longValue)
    }

    // Keyed on params, so the listener is registered again whenever the page receives different arguments.
    DisposableEffect(params) {
        // The callback returns an unsubscribe function, which is called in onDispose below.
        // Setting bookId here also restarts the LaunchedEffect above, so the data is loaded
        // through both paths.
        val off = bookManagerService.onBookChange { id ->
            bookId.longValue = id
            remoteBook.value = bookService.getBook(id)
            reloadData(scope, remoteBook, bookId, maintainPkg, items, selectedIndex, id)
        }
        onDispose {
            off()
        }
    }

    // A pick reported while this page was not composed waits as the sticky payload; later picks reach the listener.
    DisposableEffect(params) {
        val onPicked: (Any?) -> Unit = { applySelectedBook(scope, bookId, remoteBook, maintainPkg, items, selectedIndex, it) }
        // The sticky payload is handled before listening, so a pick made while this page was away
        // is applied exactly once.
        EventUtil.consumeSticky(BOOK_SELECTED_EVENT)?.let(onPicked)
        val listenerId = EventUtil.on(BOOK_SELECTED_EVENT, onPicked)
        onDispose { EventUtil.off(BOOK_SELECTED_EVENT, listenerId) }
    }

    // The key is the state holder, not its value, so the cleanup runs only when the page leaves
    // composition or params change, and not each time the event name changes.
    DisposableEffect(paymentEvent) {
        onDispose { unregisterPaymentCallback(paymentEvent) }
    }

    // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME to it, so with
    // bookId as a key, each book change while the page is visible also runs the server load.
    DisposableEffect(lifecycleOwner, bookId.longValue) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The service's current book id is used, not this page's, so returning to the page
                // adopts whatever book was made current elsewhere.
                loadBookFromServer(scope, bookService.getBookId()) { book ->
                    bookId.longValue = book.bookId
                    remoteBook.value = book
                    reloadData(scope, remoteBook, bookId, maintainPkg, items, selectedIndex, book.bookId)
                    logger.debug("PaymentMaintain onResume，当前车书: ${book.bookName}")
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(whiteColor),
    ) {
        NavBar(
            title = "出险理赔查询包",
            navBackgroundColor = whiteColor,
            backIconColor = blackColor,
            rightTextColor = blackColor,
            rightText = "充值记录",
            titleColor = blackColor,
            rightTextFontSize = 16,
            onBackClick = onBack,
            onRightClick = { onNavigate(RECORDS_ROUTE, emptyMap()) },
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(whiteColor),
        ) {
            // The bottom padding keeps the last rows scrollable clear of the bottom bar, which
            // overlays this column inside the same Box.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(bottom = 122.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .background(bgColor),
                )
                // With no book loaded, the selector and summary show an empty name.
                val bookNameText = remoteBook.value?.bookName.orEmpty()
                MaintainBookSelector(
                    bookNameText,
                    blackColor,
                    bookSelectorColor,
                    { onNavigate(BOOKS_ROUTE, mapOf("event" to BOOK_SELECTED_EVENT)) },
                )
                val textHintColor = colorResource(R.color.color_8B8B8B)
                MaintainSummary(
                    bookNameText,
                    maintainPkg.value.count,
                    blackColor,
                    grayColor,
                    textHintColor,
                    bgColor,
                    {
                        onNavigate(CASHIER_ROUTE, emptyMap())
                    },
                )
                // A tap writes the index directly; it is not checked against the list until the
                // next reload.
                MaintainPackageGrid(
                    items.value,
                    selectedIndex.intValue,
                    MaintainRed,
                    whiteColor,
                    blackColor,
                    grayColor,
                    borderColor,
                    { selectedIndex.intValue = it },
                )
                MaintainRechargeInstructions(
                    textMainColor,
                    textGrayColor,
                )
            }
            MaintainBottomBar(
                agreed.value,
                toMaintainPriceText(selectedItem(items, selectedIndex)?.money),
                shakeX,
                selectedIndex.intValue != -1,
                whiteColor,
                blackColor,
                grayBgColor,
                MaintainRed,
                { agreed.value = !agreed.value },
                { onNavigate(PROTOCOL_ROUTE, emptyMap()) },
                {
                    // Every state holder is passed by reference so the payment flow can update
                    // selection, consent, order and the counter in place.
                    requestPayment(
                        scope, items, selectedIndex, agreed, shakeDuration, shakeOffset, onNavigate, remoteBook, bookId,
                        priceInfo, myOrderStatus, paymentEvent, paymentWaiting, maintainPkg,
                    )
                },
                Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/**
 * getOrNull turns -1 or an index left over from a shorter list into null instead of throwing.
 */
internal fun selectedItem(
    items: MutableState<List<MaintainItem>>,
    selectedIndex: MutableIntState,
): MaintainItem? = items.value.getOrNull(selectedIndex.intValue)

// Keeps a valid index; otherwise falls back to the fourth item if there is one, else the first.
private fun ensureSelection(selectedIndex: MutableIntState, items: List<MaintainItem>) {
    // Examples: with 5 items and index 3 the index stays 3; with 2 items and index 3 it becomes 0;
    // with 0 items it becomes -1.
    selectedIndex.intValue =
        when {
            items.isEmpty() -> -1
            selectedIndex.intValue in items.indices -> selectedIndex.intValue
            // lastIndex >= 3 means at least four items.
            items.lastIndex >= 3 -> 3
            else -> 0
        }
}

/**
 * A null book or a book id of 0 or less falls back to the id held in page state.
 */
internal fun activeBookId(book: MutableState<Book?>, bookId: MutableLongState): Long =
    book.value?.bookId?.takeIf { it > 0L } ?: bookId.longValue

/**
 * A blank name means no callback is registered. Clearing the name afterwards makes repeated calls
 * do nothing.
 */
private fun unregisterPaymentCallback(paymentEvent: MutableState<String>) {
    val event = paymentEvent.value
    if (event.isBlank()) {
        return
    }
    // Unsubscribes by event name alone, without a listener id.
    EventUtil.off(event)
    paymentEvent.value = ""
}

/**
 * By default the id comes from activeBookId. Callers that already know the id pass it explicitly.
 */
internal fun reloadData(
    scope: CoroutineScope,
    book: MutableState<Book?>,
    bookId: MutableLongState,
    pkg: MutableState<MaintainPkg>,
    items: MutableState<List<MaintainItem>>,
    selectedIndex: MutableIntState,
    explicitBookId: Long = activeBookId(book, bookId),
) {
    // Runs in the caller's scope, so when it is started from the LaunchedEffect it is cancelled
    // along with that effect.
    scope.launch {
        // Without a given id, use the first book that is not the overview book.
        val id = explicitBookId.takeIf { it > 0L }
            ?: bookService.books.firstOrNull { it.bookType != "总览账本" }?.bookId
            ?: 0L
        // With no usable book, all page data is cleared and the selection becomes -1, which
        // disables the pay button.
        if (id <= 0L) {
            book.value = null
            pkg.value = MaintainPkg()
            items.value = emptyList()
            selectedIndex.intValue = -1
            return@launch
        }
        // Writing a new id here restarts the page's LaunchedEffect for that id.
        if (id != bookId.longValue) {
            bookId.longValue = id
        }
        book.value = bookService.getBook(id)
        pkg.value = paymentService.getMaintainPkg(id)
        // Items are assigned before ensureSelection so the index is checked against the new list.
        items.value = paymentService.getMaintainItems(id)
        ensureSelection(selectedIndex, items.value)
    }
}

/**
 * Refreshes only the package counter after a payment, leaving the package list and selection
 * untouched.
 */
private fun reloadCount(
    scope: CoroutineScope,
    book: MutableState<Book?>,
    bookId: MutableLongState,
    pkg: MutableState<MaintainPkg>,
    explicitBookId: Long = activeBookId(book, bookId),
) {
    val id = explicitBookId
    // Returns without launching anything when no book id is known.
    if (id <= 0L) {
        return
    }
    scope.launch {
        pkg.value = paymentService.getMaintainPkg(id)
    }
}

/**
 * Tracks one payment at a time. Any earlier event name is released first, the new name is stored,
 * and the page is marked as waiting.
 */
internal fun registerPaymentCallback(
    paymentEvent: MutableState<String>,
    paymentWaiting: MutableState<Boolean>,
    paymentStatus: MutableState<String>,
    paymentOrder: MutableState<CashierOrderInfo>,
    scope: CoroutineScope,
    book: MutableState<Book?>,
    bookId: MutableLongState,
    pkg: MutableState<MaintainPkg>,
    event: String,
) {
    unregisterPaymentCallback(paymentEvent)
    paymentEvent.value = event
    paymentWaiting.value = true
    // The listener acts once: after handling the first payload it clears the waiting flag and
    // unregisters itself.
    EventUtil.on(event) { payload ->
        val result = asMap(payload) ?: emptyMap()
        // A missing "tradeStatus" keeps the current status as the fallback.
        paymentStatus.value = asText(result["tradeStatus"], paymentStatus.value)
        // The new order map replaces the order info, but the previous pid is carried over.
        asMap(result["order"])?.let { paymentOrder.value = CashierOrderInfo(it, paymentOrder.value.pid) }
        // Either a true "success" or a "已完成" status refreshes the counter; a failed payload still
        // ends the wait.
        if (asBool(result["success"]) || paymentStatus.value == "已完成") {
            reloadCount(scope, book, bookId, pkg)
        }
        paymentWaiting.value = false
        unregisterPaymentCallback(paymentEvent)
    }
}
