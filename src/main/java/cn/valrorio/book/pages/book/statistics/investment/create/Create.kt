/*
 * Drives a Compose form that records a new investment entry or edits an existing one, and posts it
 * to the server; each entry is either a cost (投入) bill or a sale (转出) bill. Route params become a
 * RouteState, and a kept draft for the same page key, when present, overrides each field. A
 * launched effect then fills user defaults, applies pending picker answers and loads contacts and
 * default item names. The person and item pickers subscribe to an event named for the page key and
 * tab, store a draft and navigate away; their answer patches the bill of the tab that opened them.
 * Most helpers receive two live bills and two baseline bills together, and the NavBar compares
 * them to detect unsaved edits.
 */
package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.services.userService
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService
import kotlin.text.isBlank
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.horizontalScroll
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.services.getBookService
import cn.valrorio.core.services.httpManager
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

private const val CUSTOM_ITEM_API = "customItem/get/items"
private const val CUSTOM_ITEMS_ROUTE = "pages/book/common/custom/items"
private const val PERSON_SELECTOR_ROUTE = "pages/book/common/selector/selector"
private const val SAVE_ADD_API = "v3/bill/account/invest/add"
private const val SAVE_UPDATE_API = "v3/bill/account/invest/upt"
private const val DELETE_API = "v3/bill/account/invest/del"
private const val MAX_IMAGE_COUNT = 5

private val INVESTMENT_DIVIDER_COLOR = Color(0xFFF0F0F0)

// Draws a 0.5dp line along the bottom edge of the element.
private fun Modifier.investmentBottomDivider(color: Color = INVESTMENT_DIVIDER_COLOR): Modifier = drawBehind {
  // Half the stroke width is taken off the height so the whole line lies inside the element. At 2
  // px per dp the stroke is 1 px wide and is centred at height minus 0.5 px, so it touches the
  // bottom edge without spilling past it.
  val strokeWidth = 0.5.dp.toPx()
  val y = size.height - strokeWidth / 2f
  drawLine(color, Offset(0f, y), Offset(size.width, y), strokeWidth)
}

// Key identifying this page instance: book, account and the bill of the active tab
// ("new" when creating).
private fun RouteState.pageStateKey(): String {
  // Tab 0 picks the cost bill and any other tab picks the sale bill, the same rule billByTab
  // follows.
  val bill = when (activeTab) {
    0 -> costBill
    else -> saleBill
  }
  // Only edits carry a bill id. With book 3 and account 7, creating gives
  // "investment_create:3:7:new" and editing bill 42 gives "investment_create:3:7:42". The same key
  // scopes the kept draft and every picker event name, so separate edits don't share a draft.
  return "investment_create:${book.bookId}:${account.id}:${if (isCreate) "new" else bill.billId}"
}

/**
 * Appends kind and tab to the page key, e.g. "investment_create:3:7:new:person:1". The launch
 * effect, both picker openers and clearPageState all build names here, so they must keep agreeing
 * on this format.
 */
private fun investmentCreatePickerEvent(
  pageStateKey: String,
  kind: String,
  tab: Int,
): String = "$pageStateKey:$kind:$tab"

/**
 * Public route entry; renders the shared investment form with the given params and callbacks.
 */
@Composable
fun BookStatisticsInvestmentCreateCreatePage(
  params: Map<String, Any> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  InvestmentCreateContent(params, onBack, onNavigate)
}

/**
 * Second public route entry, rendering the same content as BookStatisticsInvestmentCreatePage.
 */
@Composable
fun CashbookStatisticsInvestmentCreatePage(
  params: Map<String, Any> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  InvestmentCreateContent(params, onBack, onNavigate)
}

/**
 * Owns all page state as Compose states and hands the state objects themselves to the top-level
 * helpers below. Those helpers read and write .value directly instead of returning results, so any
 * new field has to be threaded through their parameter lists.
 */
@Composable
private fun InvestmentCreateContent(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val logger = remember { Logger("InvestmentCreate") }
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val datePickerController = remember { DatePickerController() }
    val accountPickerRequester = remember { FocusRequester() }
    val itemPickerRequester = remember { FocusRequester() }
    // Recomputed only when params change; the key derived from it scopes both the draft and the
    // picker events.
    val state = remember(params) { params.toRouteState() }
    val pageStateKey = remember(state) { state.pageStateKey() }
    // A draft kept under this key, if any, wins over the route value for each field below; when it
    // is null every field starts from the route state.
    val savedDraft = remember(pageStateKey) { InvestmentCreateDraftStore.consume(pageStateKey) }
    val title = remember {
        mutableStateOf(savedDraft?.title ?: state.title)
    }
    val isCreate = remember {
        mutableStateOf(savedDraft?.isCreate ?: state.isCreate)
    }
    val activeTab = remember {
        mutableIntStateOf(savedDraft?.activeTab ?: state.activeTab)
    }
    // Starts from the service value and is read again in the launch effect, so a change made
    // before the effect starts is still picked up.
    val overviewAuth = remember {
        mutableStateOf(bookService.overviewAuth())
    }
    val book = remember {
        mutableStateOf(savedDraft?.book ?: state.book)
    }
    val account = remember {
        mutableStateOf(savedDraft?.account ?: state.account)
    }
    val costBill = remember {
        mutableStateOf(savedDraft?.costBill ?: state.costBill)
    }
    val saleBill = remember {
        mutableStateOf(savedDraft?.saleBill ?: state.saleBill)
    }
    // Holds what the form started from. NavBar asks about unsaved changes when either live bill
    // differs from its baseline, so the helpers that fill defaults or patch contacts update both
    // copies to keep that comparison equal. Unlike the fields above, these two are keyed on
    // pageStateKey.
    val baselineCostBill = remember(pageStateKey) {
        mutableStateOf(savedDraft?.baselineCostBill ?: state.costBill)
    }
    val baselineSaleBill = remember(pageStateKey) {
        mutableStateOf(savedDraft?.baselineSaleBill ?: state.saleBill)
    }
    // True while a save request is in flight; saveBill returns early while it is set, so a second
    // tap does not send a second request.
    val isSubmitting = remember { mutableStateOf(false) }
    // Passed to navigateWithDraft as its preserving flag, which sets it true on navigation and
    // false one second later.
    val isNavigating = remember { mutableStateOf(false) }
    // Each holds the event key and listener id of the current picker subscription so the listener
    // can be removed later. An empty subscription has a blank key and means no listener is active.
    val personSubscription = remember { mutableStateOf(EventSubscription()) }
    val itemSubscription = remember { mutableStateOf(EventSubscription()) }
    val backgroundColor = colorResource(R.color.color_F0F0F0)
    val bottomBarColor = colorResource(R.color.color_FFFFFF)
    val costColor = colorResource(R.color.color_C40000)
    val saleColor = colorResource(R.color.color_279F45)
    // Runs on first composition and again when params change. Order matters here: defaults are
    // filled first, so sticky picker answers read afterwards overwrite them rather than the
    // reverse, and both apply helpers also store a draft.
    LaunchedEffect(params) {
        hideKeyboard(focusManager)
        overviewAuth.value = bookService.overviewAuth()
        // A book id of zero or less means the route gave none, so the service's current book id is
        // used instead.
        if (book.value.bookId <= 0L) {
            book.value = book.value.copy(bookId = bookService.bookId)
        }
        if (title.value.isBlank()) {
            title.value = if (isCreate.value) "记一笔投资款" else "修改投资款"
        }
        // Fills owner, bookkeeper and date on the live and baseline bills alike. One timestamp is
        // computed per call, so a bill and its baseline get the same date and no unsaved change is
        // reported.
        initDefaultBills(costBill, saleBill, baselineCostBill, baselineSaleBill)
        (0 until 2).forEach { index ->
            EventUtil.consumeSticky(investmentCreatePickerEvent(pageStateKey, "person", index))?.let { value ->
                applyBookkeeperResult(costBill, saleBill, pageStateKey, title, isCreate, activeTab, book, account, baselineCostBill, baselineSaleBill, index, value)
            }
            EventUtil.consumeSticky(investmentCreatePickerEvent(pageStateKey, "item", index))?.let { value ->
                applyItemResult(costBill, saleBill, pageStateKey, title, isCreate, activeTab, book, account, baselineCostBill, baselineSaleBill, index, value)
            }
        }
        // The two loads run as child coroutines of the effect, concurrently with each other and
        // with the report below.
        launch {
            syncBookContactsLambda(book, costBill, saleBill, baselineCostBill, baselineSaleBill, logger)
        }
        launch {
            loadCustomItemsLambda(book, costBill, baselineCostBill, saleBill, baselineSaleBill, logger)
        }
        // The view is reported on the IO dispatcher, keeping it off the main thread.
        withContext(Dispatchers.IO) {
            reportCreateBehaviorLambda(isCreate)
        }
    }
    // Keyed on Unit, so it is set up once when the page enters composition and disposed when the
    // page leaves it.
    DisposableEffect(Unit) {
        InvestmentCreateDisposableEffect(focusManager, personSubscription, itemSubscription, isNavigating, pageStateKey)
    }
    Column(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(backgroundColor)
            .pointerInput(focusManager) {
                awaitEachGesture {
                    // requireUnconsumed = false lets this see downs that children such as buttons
                    // and text fields have already consumed, so any touch on the page clears
                    // focus.
                    awaitFirstDown(requireUnconsumed = false)
                    focusManager.clearFocus()
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The delete text is empty in create mode, and deleteBill also refuses when nothing has
        // been saved yet.
        NavBar(
            title = currentTitle(title, isCreate),
            rightText = if (isCreate.value) "" else "删除",
            rightTextColor = costColor,
            rightTextFontSize = 16,
            onBackClick = {
                leavePage(onBack, focusManager, personSubscription, itemSubscription, pageStateKey)
            },
            onRightClick = {
                deleteBill(coroutineScope, overviewAuth, isCreate, activeTab, costBill, saleBill, book, onBack, logger, account, pageStateKey)
            },
            confirmUnsavedChanges = costBill.value != baselineCostBill.value || saleBill.value != baselineSaleBill.value,
            onSaveUnsavedChanges = {
                saveBill(coroutineScope, overviewAuth, isSubmitting, activeTab, costBill, saleBill, book, onBack, logger, isCreate, account, pageStateKey)
            },
        )
        // Only new entries can switch sides; an edited bill keeps the side taken from its
        // saleStatus.
        if (isCreate.value) {
            InvestmentCreateTabBar(
                activeTab.intValue,
                costColor,
                saleColor,
                {
                    hideKeyboard(focusManager)
                    activeTab.intValue = 0
                },
                {
                    hideKeyboard(focusManager)
                    activeTab.intValue = 1
                }
            )
        }
        // Takes the height left between the tab bar and the bottom bar; the forms inside scroll
        // within it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(backgroundColor),
            contentAlignment = Alignment.TopStart,
        ) {
            // In create mode this slot always holds the cost form, and the sale form is the second
            // slot below. In edit mode this slot shows whichever side activeTab names. Editing a
            // 转出 bill gives activeTab 1, so displayTab is 1, the form is visible because isCreate
            // is false, and it uses the sale colour and the item requester.
            val displayTab = if (isCreate.value) 0 else activeTab.intValue
            InvestmentFormContent(
                activeTab.intValue == 0 || !isCreate.value,
                displayTab,
                billByTab(costBill, saleBill, displayTab),
                currentThemeColor(costColor, saleColor, displayTab),
                if (!isCreate.value && activeTab.intValue != 0) itemPickerRequester else accountPickerRequester,
                overviewAuth.value,
                {
                    // The tab argument repeats the displayTab rule, so each action targets the
                    // bill this form shows.
                    openBookkeeperPicker(pageStateKey, focusManager, overviewAuth, personSubscription, costBill, saleBill, title, isCreate, activeTab, book, account, baselineCostBill, baselineSaleBill, onNavigate, coroutineScope, isNavigating, if (isCreate.value) 0 else activeTab.intValue)
                },
                {
                    openCustomItemPicker(pageStateKey, focusManager, overviewAuth, itemSubscription, costBill, saleBill, title, isCreate, activeTab, book, account, baselineCostBill, baselineSaleBill, onNavigate, coroutineScope, isNavigating, if (isCreate.value) 0 else activeTab.intValue)
                },
                { value ->
                    onMoneyChange(costBill, saleBill, focusManager, value, if (isCreate.value) 0 else activeTab.intValue)
                },
                {
                    clearAmount(if (isCreate.value) 0 else activeTab.intValue, costBill, saleBill)
                },
                {
                    openDatePicker(datePickerController, focusManager, overviewAuth, costBill, saleBill, if (isCreate.value) 0 else activeTab.intValue)
                },
                { value ->
                    updateRemark(if (isCreate.value) 0 else activeTab.intValue, costBill, saleBill, value)
                },
                {
                    chooseAttachment(if (isCreate.value) 0 else activeTab.intValue, focusManager, overviewAuth, costBill, saleBill, coroutineScope, logger)
                },
                { index ->
                    removeAttachment(if (isCreate.value) 0 else activeTab.intValue, overviewAuth, costBill, saleBill, index)
                },
                { index ->
                    previewAttachment(if (isCreate.value) 0 else activeTab.intValue, costBill, saleBill, index)
                }
            )
            // The sale form exists only when creating and shows while activeTab is 1. The cost
            // form above hides under the same condition, so exactly one form is visible at a time.
            if (isCreate.value) {
                InvestmentFormContent(
                    activeTab.intValue == 1,
                    1,
                    billByTab(costBill, saleBill, 1),
                    saleColor,
                    itemPickerRequester,
                    overviewAuth.value,
                    {
                        openBookkeeperPicker(pageStateKey, focusManager, overviewAuth, personSubscription, costBill, saleBill, title, isCreate, activeTab, book, account, baselineCostBill, baselineSaleBill, onNavigate, coroutineScope, isNavigating, 1)
                    },
                    {
                        openCustomItemPicker(pageStateKey, focusManager, overviewAuth, itemSubscription, costBill, saleBill, title, isCreate, activeTab, book, account, baselineCostBill, baselineSaleBill, onNavigate, coroutineScope, isNavigating, 1)
                    },
                    { value ->
                        onMoneyChange(costBill, saleBill, focusManager, value, 1)
                    },
                    {
                        clearAmount(1, costBill, saleBill)
                    },
                    {
                        openDatePicker(datePickerController, focusManager, overviewAuth, costBill, saleBill, 1)
                    },
                    { value ->
                        updateRemark(1, costBill, saleBill, value)
                    },
                    {
                        chooseAttachment(1, focusManager, overviewAuth, costBill, saleBill, coroutineScope, logger)
                    },
                    { index ->
                        removeAttachment(1, overviewAuth, costBill, saleBill, index)
                    },
                    { index ->
                        previewAttachment(1, costBill, saleBill, index)
                    }
                )
            }
        }
            // Bottom bar holding the save button; navigationBarsPadding keeps it clear of the
            // system navigation bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 74.dp)
                    .background(bottomBarColor)
                    .investmentBottomDivider()
                    .navigationBarsPadding()
                    .padding(start = 25.dp, top = 6.dp, end = 25.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .background(costColor, RoundedCornerShape(42.dp))
                        .clickable {
                        // The same saveBill path that NavBar's save-before-leaving action uses.
                        saveBill(coroutineScope, overviewAuth, isSubmitting, activeTab, costBill, saleBill, book, onBack, logger, isCreate, account, pageStateKey)
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "保 存",
                        fontSize = displayService.getFontSize(17f).sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                    )
                }
            }
        // Renders the date picker that openDatePicker opens through the shared controller.
        LabelDatePicker(datePickerController)
    }
}

/**
 * Tab indexes used by the helpers: 0 is the cost (投入) side and 1 is the sale (转出) side.
 */
private const val INVESTMENT_CREATE_TAB_IN = 0
private const val INVESTMENT_CREATE_TAB_OUT = 1

// ========== effects ==========

internal fun hideKeyboard(manager: FocusManager): Unit {
    // force = true clears focus even where the focused node would keep it; Uni.hideKeyboard is
    // then called as a separate step for the soft keyboard.
    manager.clearFocus(true)
    Uni.hideKeyboard()
}

/**
 * Drops this key's draft and calls consumeSticky for the person and item events of both tabs,
 * ignoring what they return. The launch effect reads the same events the same way on its next run.
 */
internal fun clearPageState(pageStateKey: String) {
    InvestmentCreateDraftStore.clear(pageStateKey)
    repeat(2) { tab ->
        EventUtil.consumeSticky(investmentCreatePickerEvent(pageStateKey, "person", tab))
        EventUtil.consumeSticky(investmentCreatePickerEvent(pageStateKey, "item", tab))
    }
}

/**
 * A blank key means nothing is registered, and that subscription is skipped; a blank id is passed
 * as null. Each state is reset to an empty subscription, so a second call does nothing.
 */
internal fun unregisterCallbacks(
    subscription0: MutableState<EventSubscription>,
    subscription1: MutableState<EventSubscription>,
): Unit {
    if (readSubscription0(subscription0).key.isNotBlank()) {
        EventUtil.off(readSubscription0(subscription0).key, readSubscription0(subscription0).id.ifBlank { null })
        updateSubscriptionState(subscription0, EventSubscription())
    }
    if (readSubscription1(subscription1).key.isNotBlank()) {
        EventUtil.off(readSubscription1(subscription1).key, readSubscription1(subscription1).id.ifBlank { null })
        updateSecondSubscriptionState(subscription1, EventSubscription())
    }
}

// Leaves the page: closes the keyboard, drops the picker callbacks and the kept form, then goes back.
internal fun leavePage(
    onBack: () -> Unit,
    focusManager: FocusManager,
    personSubscription: MutableState<EventSubscription>,
    itemSubscription: MutableState<EventSubscription>,
    pageStateKey: String,
) {
    // Listeners are removed before the kept state is cleared and before onBack, so the page stops
    // listening before its draft and pending answers are dropped.
    hideKeyboard(focusManager)
    unregisterCallbacks(personSubscription, itemSubscription)
    clearPageState(pageStateKey)
    onBack()
}

// Saves the bill of the active tab (add or update), tells the lists to reload, then goes back.
internal fun saveBill(
    scope: CoroutineScope,
    overviewAuth: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    activeTab: MutableIntState,
    costBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    book: MutableState<InvestmentBook>,
    onBack: () -> Unit,
    logger: Logger,
    isCreate: MutableState<Boolean>,
    account: MutableState<InvestmentAccount>,
    pageStateKey: String,
) {
    // Refuses without the overview right and while an earlier save is still running.
    if (!checkOverviewAuth(overviewAuth) || readBusy(isSubmitting)) return
    // Read once here, so the request sends the values as they were when save was tapped.
    val bill = currentBill(activeTab, costBill, saleBill)
    val validationMsg = when {
        bill.itemName.isBlank() -> "请选择投资事项"
        bill.money.isBlank() -> "请输入金额"
        bill.money.toDoubleOrNull() == null -> "请输入正确的金额"
        bill.bookkeeper.name.isBlank() -> "请选择姓名"
        else -> ""
    }
    if (validationMsg.isNotBlank()) {
        Uni.showToast(validationMsg)
        return
    }
    scope.launch {
        setBusy(isSubmitting, true)
        Uni.showLoading(if (readIsNew(isCreate)) "正在保存" else "正在修改")
        try {
            val response = withContext(Dispatchers.IO) {
                postInvestmentBill(userService.user.userId, readBook(book).bookId, bill, isCreate, account)
            }
            // Any code other than 200 shows the server message, or the default when that message
            // is blank, and stops; the finally block still hides the loading indicator and clears
            // the busy flag.
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMsg("保存失败"))
                return@launch
            }
            Uni.showSuccessToast("保存成功")
            // The record list merges the saved bill as the server answered it (details-record.update).
            response["data"]?.let { EventUtil.fire("details-record.update", listOf(it)) }
            // Fired only after a successful save, so the lists reload with the new entry.
            emitReload(account, book)
            withContext(Dispatchers.IO) { reportSaveBill(isCreate) }
            // The draft and pending picker answers are dropped before the one-second pause, so
            // they are already gone if the page is left during the pause.
            clearPageState(pageStateKey)
            delay(1000)
            onBack()
        } catch (e: Exception) {
            // Cancellation is rethrown, so leaving the page, which cancels this scope, ends the
            // coroutine normally instead of showing the network-error toast.
            if (e is CancellationException) throw e
            logger.error("[InvestmentCreate] save failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // Runs on success, on failure and on cancellation alike.
            Uni.hideLoading()
            setBusy(isSubmitting, false)
        }
    }
}

// Deletes the bill being edited after the user confirms.
internal fun deleteBill(
    scope: CoroutineScope,
    overviewAuth: MutableState<Boolean>,
    isCreate: MutableState<Boolean>,
    activeTab: MutableIntState,
    costBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    book: MutableState<InvestmentBook>,
    onBack: () -> Unit,
    logger: Logger,
    account: MutableState<InvestmentAccount>,
    pageStateKey: String,
) {
    // In create mode nothing is stored on the server yet, so there is nothing to delete.
    if (!checkOverviewAuth(overviewAuth) || readIsNew(isCreate)) return
    // Read before the dialog opens, so the bill deleted is the one shown when delete was tapped.
    val bill = currentBill(activeTab, costBill, saleBill)
    Uni.showModal(
        title = "提示",
        content = "确定删除该投资款吗？",
        confirmText = "删除",
        success = { result: UniShowModalResult ->
            if (result.confirm) {
                scope.launch { deleteInvestmentBill(onBack, logger, bill, book, account, pageStateKey) }
            }
        }
    )
}

/**
 * Returns the overview right as it is; when the right is false, a notice dialog is shown and the
 * callers stop.
 */
private fun checkOverviewAuth(authorized: MutableState<Boolean>): Boolean {
    if (readAuthorized(authorized)) return true
    Uni.showModal(
        title = "提示",
        content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。",
        showCancel = false,
        confirmText = "我知道了",
    )
    return false
}

/**
 * An empty title state falls back to the create or the edit title.
 */
private fun currentTitle(
    title: MutableState<String>,
    isNew: MutableState<Boolean>,
): String = title.value.ifBlank { if (readIsNew(isNew)) "记一笔投资款" else "修改投资款" }

/**
 * The payload carries the account name under "itemName", its id under "id" and the book id. The
 * same payload is fired as a retained sticky event on both the investment and the account reload
 * channels.
 */
internal fun emitReload(
    account: MutableState<InvestmentAccount>,
    book: MutableState<InvestmentBook>,
): Unit {
    val payload = mapOf(
        "source" to "investment-create",
        "itemName" to readAccount(account).name,
        "id" to readAccount(account).id,
        "bookId" to readBook(book).bookId
    )
    EventUtil.fireStickyRetained("investment-reload", payload)
    EventUtil.fireStickyRetained("account-reload", payload)
}

internal suspend fun syncBookContacts(
    book: MutableState<InvestmentBook>,
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
    bill2: MutableState<InvestmentBill>,
    bill3: MutableState<InvestmentBill>,
): Unit {
    // Prefers the service's book id and falls back to the one in state, the reverse of
    // loadCustomItems. With service id 0 and state id 5, id 5 is used; when both are 0, nothing is
    // loaded.
    val bookId = bookService.bookId.takeIf { value -> value > 0L } ?: readBook(book).bookId
    if (bookId <= 0L) return

    val contacts = withContext(Dispatchers.IO) {
        bookService.getBookContacts(bookId)
    }
    // Contacts are stored on the book, then all four bills are patched, baselines included, so
    // refreshed names and portraits don't count as unsaved edits.
    updateBookState(book, readBook(book).copy(bookId = bookId, contacts = contacts))
    updateBillState(bill0, readBill0(bill0).patchPersonByContacts(contacts))
    updateSecondBillState(bill1, readBill1(bill1).patchPersonByContacts(contacts))
    updateThirdBillState(bill2, readBill2(bill2).patchPersonByContacts(contacts))
    updateFourthBillState(bill3, readBill3(bill3).patchPersonByContacts(contacts))
}

/**
 * Thin accessors: each one reads or writes the state's value directly.
 */
private fun readTitle(state: MutableState<String>): String = state.value

internal fun readIsNew(state: MutableState<Boolean>): Boolean = state.value

private fun setIsNew(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTab(state: MutableIntState): Int = state.intValue

private fun readAuthorized(state: MutableState<Boolean>): Boolean = state.value

private fun setAuthorized(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readBook(state: MutableState<InvestmentBook>): InvestmentBook = state.value

internal fun readAccount(state: MutableState<InvestmentAccount>): InvestmentAccount = state.value

private fun readBill0(state: MutableState<InvestmentBill>): InvestmentBill = state.value

private fun readBill1(state: MutableState<InvestmentBill>): InvestmentBill = state.value

private fun readBill2(state: MutableState<InvestmentBill>): InvestmentBill = state.value

private fun readBill3(state: MutableState<InvestmentBill>): InvestmentBill = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPreserving(state: MutableState<Boolean>): Boolean = state.value

private fun setPreserving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSubscription0(state: MutableState<EventSubscription>): EventSubscription = state.value

private fun readSubscription1(state: MutableState<EventSubscription>): EventSubscription = state.value

/**
 * Tab 0 reads the cost bill and any other value reads the sale bill.
 */
private fun currentBill(
    tab: MutableIntState,
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
): InvestmentBill = if (readTab(tab) == INVESTMENT_CREATE_TAB_IN) readBill0(bill0) else readBill1(bill1)

internal fun billByTab(
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
    tab: Int,
): InvestmentBill = if (tab == INVESTMENT_CREATE_TAB_IN) readBill0(bill0) else readBill1(bill1)

/**
 * Writes into the cost state for tab 0 and into the sale state for any other tab.
 */
internal fun updateBill(
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
    tab: Int,
    bill: InvestmentBill,
) {
    if (tab == INVESTMENT_CREATE_TAB_IN) {
        updateBillState(bill0, bill)
        return
    }
    updateSecondBillState(bill1, bill)
}

private fun currentItemTitle(tab: Int): String = if (tab == INVESTMENT_CREATE_TAB_IN) "投入金额" else "转出金额"

private fun currentDateTitle(tab: Int): String = if (tab == INVESTMENT_CREATE_TAB_IN) "投入日期" else "转出日期"

// When targetBill is given, it is stored in place of the current bill of targetTab.
private fun preserveDraft(
    pageStateKey: String,
    title: MutableState<String>,
    isNew: MutableState<Boolean>,
    tab: MutableIntState,
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
    bill2: MutableState<InvestmentBill>,
    bill3: MutableState<InvestmentBill>,
    targetTab: Int? = null,
    targetBill: InvestmentBill? = null,
): Unit {
    // The baselines are stored alongside the live bills, so unsaved-change detection still works
    // after the page is rebuilt from the draft.
    InvestmentCreateDraftStore.save(
        pageStateKey,
        InvestmentCreateDraft(
            readTitle(title),
            readIsNew(isNew),
            readTab(tab),
            readBook(book),
            readAccount(account),
            if (targetTab == INVESTMENT_CREATE_TAB_IN && targetBill != null) targetBill else readBill0(bill0),
            if (targetTab == INVESTMENT_CREATE_TAB_OUT && targetBill != null) targetBill else readBill1(bill1),
            readBill2(bill2),
            readBill3(bill3)
        )
    )
}

/**
 * The draft is stored before navigating, so a page rebuilt under the same pageStateKey restores
 * every field from it.
 */
private fun navigateWithDraft(
    navigate: (String, Map<String, Any?>) -> Unit,
    scope: CoroutineScope,
    pageStateKey: String,
    title: MutableState<String>,
    isNew: MutableState<Boolean>,
    tab: MutableIntState,
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
    bill2: MutableState<InvestmentBill>,
    bill3: MutableState<InvestmentBill>,
    preserving: MutableState<Boolean>,
    path: String,
    args: Map<String, Any?>,
): Unit {
    preserveDraft(pageStateKey, title, isNew, tab, book, account, bill0, bill1, bill2, bill3)
    setPreserving(preserving, true)
    navigate(path, args)
    // The preserving flag is cleared one second after navigating.
    scope.launch {
        // If the scope is cancelled during this delay, the flag is left set.
        delay(1000)
        setPreserving(preserving, false)
    }
}

private fun applyBookkeeperResult(
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
    pageStateKey: String,
    title: MutableState<String>,
    isNew: MutableState<Boolean>,
    tab: MutableIntState,
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    bill2: MutableState<InvestmentBill>,
    bill3: MutableState<InvestmentBill>,
    targetTab: Int,
    value: Any?,
): Unit {
    // Payloads that cannot be read as a map are ignored. The person is written into the bill of
    // targetTab, which may differ from the tab shown now, and the result goes into the draft at
    // once.
    val item = value.asMap() ?: return
    val person = item.toInvestmentPerson()
    val target = billByTab(bill0, bill1, targetTab).copy(bookkeeper = person)
    updateBill(bill0, bill1, targetTab, target)

    preserveDraft(
        pageStateKey = pageStateKey,
        title = title,
        isNew = isNew,
        tab = tab,
        book = book,
        account = account,
        bill0 = bill0,
        bill1 = bill1,
        bill2 = bill2,
        bill3 = bill3,
        targetTab = targetTab,
        targetBill = target
    )
}

private fun applyItemResult(
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
    pageStateKey: String,
    title: MutableState<String>,
    isNew: MutableState<Boolean>,
    tab: MutableIntState,
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    bill2: MutableState<InvestmentBill>,
    bill3: MutableState<InvestmentBill>,
    targetTab: Int,
    value: Any?,
): Unit {
    // The payload may be a plain string or a map. A blank name leaves the bill unchanged, and no
    // draft is written.
    val name = value.extractItemName()
    if (name.isBlank()) return
    val target = billByTab(bill0, bill1, targetTab).copy(itemName = name)
    updateBill(bill0, bill1, targetTab, target)

    preserveDraft(
        pageStateKey = pageStateKey,
        title = title,
        isNew = isNew,
        tab = tab,
        book = book,
        account = account,
        bill0 = bill0,
        bill1 = bill1,
        bill2 = bill2,
        bill3 = bill3,
        targetTab = targetTab,
        targetBill = target
    )
}

private fun initDefaultBills(
    costBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    altCostBill: MutableState<InvestmentBill>,
    altSaleBill: MutableState<InvestmentBill>
) {
    // Read once, so all four bills get the same user data and the same timestamp.
    val user = userService.user
    val userId = user.userId
    val nickname = user.nickname.trim()
    val portrait = user.portraitUrl.trim()
    val now = currentDateTime()

    // Fills in whatever owner, bookkeeper and date the bill is still missing from the current user.
    fun applyDefaults(bill: InvestmentBill): InvestmentBill {
        // A bill that already has an owner, a bookkeeper id and a date is returned unchanged, so
        // bills loaded for editing keep their data.
        if (bill.ownerId > 0L && bill.bookkeeper.userId > 0L && bill.date.isNotBlank()) {
            return bill
        }
        // Each missing part is filled on its own. A bill with owner 0, bookkeeper id 9 with a
        // blank name, and a blank date gets the current user as owner. It keeps bookkeeper 9 but
        // takes the current nickname and portrait where those are blank, and it gets the current
        // date and time.
        val ownerId = if (bill.ownerId > 0L) bill.ownerId else userId
        val bookkeeper = if (bill.bookkeeper.userId > 0L) {
            bill.bookkeeper.copy(
                name = bill.bookkeeper.name.ifBlank { nickname },
                portrait = bill.bookkeeper.portrait.ifBlank { portrait }
            )
        } else {
            InvestmentPerson(nickname, userId, portrait)
        }
        return bill.copy(ownerId = ownerId, bookkeeper = bookkeeper, date = bill.date.ifBlank { now })
    }

    costBill.value = applyDefaults(costBill.value)
    saleBill.value = applyDefaults(saleBill.value)
    altCostBill.value = applyDefaults(altCostBill.value)
    altSaleBill.value = applyDefaults(altSaleBill.value)
}

// Cost bills default to the book's first expense item, sale bills to its first income item.
internal suspend fun loadCustomItems(
    book: MutableState<InvestmentBook>,
    costBill: MutableState<InvestmentBill>,
    altCostBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    altSaleBill: MutableState<InvestmentBill>
) {
    // Prefers the book id in state and falls back to the service's; a non-positive result loads
    // nothing.
    val bookId = book.value.bookId.takeIf { it > 0L } ?: bookService.bookId
    if (bookId <= 0L) return
    // Each side is fetched in its own runCatching, so a failing expense request is swallowed and
    // the income request still runs.
    runCatching {
        val item = fetchBookDetailItems(bookId, "支出").firstOrNull()
        if (item != null) {
            // Only a blank name or the cost placeholder from defaultBill is replaced, so a name
            // the user chose or a bill supplied is kept. The baseline gets the same name, so the
            // change is not seen as an edit.
            if (shouldApplyDefaultCostItem(costBill.value.itemName)) {
                costBill.value = costBill.value.copy(itemName = item)
            }
            if (shouldApplyDefaultCostItem(altCostBill.value.itemName)) {
                altCostBill.value = altCostBill.value.copy(itemName = item)
            }
        }
    }
    runCatching {
        val item = fetchBookDetailItems(bookId, "收入").firstOrNull()
        if (item != null) {
            if (shouldApplyDefaultSaleItem(saleBill.value.itemName)) {
                saleBill.value = saleBill.value.copy(itemName = item)
            }
            if (shouldApplyDefaultSaleItem(altSaleBill.value.itemName)) {
                altSaleBill.value = altSaleBill.value.copy(itemName = item)
            }
        }
    }
}

/**
 * Opens the person selector for the bill of tab. pickerValue and pickerOpen are passed on in the
 * title and isNew positions of the draft and result helpers.
 */
private fun openBookkeeperPicker(
    pageStateKey: String,
    keyboardManager: FocusManager,
    overviewPasswordCheck: MutableState<Boolean>,
    bookkeeperSubscription: MutableState<EventSubscription>,
    costBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    pickerValue: MutableState<String>,
    pickerOpen: MutableState<Boolean>,
    activeTab: MutableIntState,
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    altCostBill: MutableState<InvestmentBill>,
    altSaleBill: MutableState<InvestmentBill>,
    navigate: (String, Map<String, Any?>) -> Unit,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    tab: Int
) {
    hideKeyboard(keyboardManager)
    if (!checkOverviewAuth(overviewPasswordCheck)) return
    // Any earlier person listener is removed first, so this state tracks at most one registration.
    if (bookkeeperSubscription.value.key.isNotBlank()) EventUtil.off(bookkeeperSubscription.value.key, bookkeeperSubscription.value.id.takeIf { it.isNotBlank() })
    val event = investmentCreatePickerEvent(pageStateKey, "person", tab)
    // The pending value for this event is consumed and ignored before listening.
    EventUtil.consumeSticky(event)
    // The listener keeps the tab given at open time, so the answer lands in that tab's bill even
    // if the user switches tabs in the meantime.
    val id = EventUtil.on(event) { payload ->
        applyBookkeeperResult(costBill, saleBill, pageStateKey, pickerValue, pickerOpen, activeTab, book, account, altCostBill, altSaleBill, tab, payload)
    }
    bookkeeperSubscription.value = EventSubscription(event, id)
    // The selector receives the event name to answer on, the current bookkeeper under "item" and
    // the book id; the draft is stored before the route opens.
    navigateWithDraft(
        navigate,
        scope,
        pageStateKey,
        pickerValue,
        pickerOpen,
        activeTab,
        book,
        account,
        costBill,
        saleBill,
        altCostBill,
        altSaleBill,
        saving,
        "pages/book/common/selector/selector",
        mapOf("title" to "选择姓名", "event" to event, "item" to billByTab(costBill, saleBill, tab).bookkeeper.toRouteMap(), "bookId" to book.value.bookId)
    )
}

/**
 * Same flow as openBookkeeperPicker, but for the item list, with its own subscription state and
 * event kind.
 */
private fun openCustomItemPicker(
    pageStateKey: String,
    keyboardManager: FocusManager,
    overviewPasswordCheck: MutableState<Boolean>,
    itemSubscription: MutableState<EventSubscription>,
    costBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    pickerValue: MutableState<String>,
    pickerOpen: MutableState<Boolean>,
    activeTab: MutableIntState,
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    altCostBill: MutableState<InvestmentBill>,
    altSaleBill: MutableState<InvestmentBill>,
    navigate: (String, Map<String, Any?>) -> Unit,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    tab: Int
) {
    hideKeyboard(keyboardManager)
    if (!checkOverviewAuth(overviewPasswordCheck)) return
    if (itemSubscription.value.key.isNotBlank()) EventUtil.off(itemSubscription.value.key, itemSubscription.value.id.takeIf { it.isNotBlank() })
    val event = investmentCreatePickerEvent(pageStateKey, "item", tab)
    EventUtil.consumeSticky(event)
    val id = EventUtil.on(event) { payload ->
        applyItemResult(costBill, saleBill, pageStateKey, pickerValue, pickerOpen, activeTab, book, account, altCostBill, altSaleBill, tab, payload)
    }
    itemSubscription.value = EventSubscription(event, id)
    // The event name is sent as both "event" and "callbackId", with the book as a map and the
    // current item name under "curItem"; the title depends on the tab.
    navigateWithDraft(
        navigate,
        scope,
        pageStateKey,
        pickerValue,
        pickerOpen,
        activeTab,
        book,
        account,
        costBill,
        saleBill,
        altCostBill,
        altSaleBill,
        saving,
        "pages/book/common/custom/items",
        mapOf("title" to if (tab == 0) "选择投入事项" else "选择转出事项", "type" to "bookDetail", "event" to event, "callbackId" to event, "book" to book.value.toRouteMap(), "curItem" to billByTab(costBill, saleBill, tab).itemName)
    )
}

/**
 * Opens a year-month-day picker at the bill's date, or at today when that date is blank. The range
 * runs from the fixed start date through today.
 */
private fun openDatePicker(
    datePicker: DatePickerController,
    keyboardManager: FocusManager,
    overviewPasswordCheck: MutableState<Boolean>,
    costBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    tab: Int
) {
    hideKeyboard(keyboardManager)
    if (!checkOverviewAuth(overviewPasswordCheck)) return
    val target = billByTab(costBill, saleBill, tab)
    val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
    // On confirm, a blank label is ignored. The bill is read again instead of reusing target, so
    // edits made while the picker was open are kept. The chosen day is joined with the current
    // clock time, so a pick confirmed at 14:05:09 is stored as the day followed by " 14:05:09".
    datePicker.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            value = dateText(target.date).ifBlank { today },
            start = "1990-01-01",
            end = today,
            onConfirm = { result ->
                val date = result.label.trim()
                if (date.isBlank()) return@DatePickerOptions
                updateBill(costBill, saleBill, tab, billByTab(costBill, saleBill, tab).copy(date = "$date ${currentTimeText()}"))
            }
        )
    )
}

private fun normalizeMoney(raw: String): String = normalizeMoneyInput(raw)

private fun onMoneyChange(
    costBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    keyboardManager: FocusManager,
    raw: String,
    tab: Int
) {
    // Input is normalized before it is stored, so the field shows only the cleaned text.
    val amount = normalizeMoney(raw)
    updateBill(costBill, saleBill, tab, billByTab(costBill, saleBill, tab).copy(money = amount))
    // normalizeMoneyInput caps the text at ten characters, so reaching that length hides the
    // keyboard.
    if (amount.length >= 10) hideKeyboard(keyboardManager)
    // Checked against the raw text: typing "1.234" stores "1.23" and shows the two-decimal toast.
    if (hasMoreThanTwoDecimals(raw)) Uni.showToast("最多精确到小数点后2位数")
}

// Drops a trailing decimal point left over after editing the amount.
private fun clearAmount(tab: Int, costBill: MutableState<InvestmentBill>, saleBill: MutableState<InvestmentBill>) {
    val bill = billByTab(costBill, saleBill, tab)
    // After normalizing, at most one dot can trail, so "12." becomes "12" and "12.5" is left
    // alone. Called from the money field's Done action.
    if (bill.money.endsWith(".")) updateBill(costBill, saleBill, tab, bill.copy(money = bill.money.dropLast(1)))
}

private fun updateRemark(tab: Int, costBill: MutableState<InvestmentBill>, saleBill: MutableState<InvestmentBill>, value: String) {
    // Stored as typed, with no trimming.
    updateBill(costBill, saleBill, tab, billByTab(costBill, saleBill, tab).copy(remarks = value))
}

// A bill holds at most 5 images; when it is full the user is offered a clear instead.
private fun chooseAttachment(
    tab: Int,
    focusManager: FocusManager,
    overviewAuth: MutableState<Boolean>,
    costBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    scope: CoroutineScope,
    logger: Logger,
) {
    hideKeyboard(focusManager)
    if (!checkOverviewAuth(overviewAuth)) return
    val bill = billByTab(costBill, saleBill, tab)
    // At five or more images the only offer is to clear the list; confirming empties it without
    // opening the picker.
    if (bill.imgList.size >= 5) {
        Uni.showModal(
            title = "提示",
            content = "已经有5张照片了,是否清空现有照片？",
            confirmText = "清空",
            success = { result: UniShowModalResult ->
                if (result.confirm) updateBill(costBill, saleBill, tab, billByTab(costBill, saleBill, tab).copy(imgList = emptyList()))
            },
        )
        return
    }
    // Asks for at most the remaining slots, so 2 images allow 3 more. An empty selection does
    // nothing, and uploads run in the page scope.
    Uni.chooseImage(count = 5 - bill.imgList.size) { uris ->
        if (uris.isNotEmpty()) scope.launch { uploadChosenImages(tab, uris, costBill, saleBill, logger) }
    }
}

private fun removeAttachment(
    tab: Int,
    overviewAuth: MutableState<Boolean>,
    costBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    index: Int,
) {
    if (!checkOverviewAuth(overviewAuth)) return
    Uni.showModal(
        title = "提示",
        content = "确定删除此照片吗？",
        confirmText = "删除",
        success = { result: UniShowModalResult ->
            if (result.confirm) {
                // The bill is read again when the user confirms. filterIndexed drops only the
                // given position, and an index out of range leaves the list as it was.
                val bill = billByTab(costBill, saleBill, tab)
                updateBill(costBill, saleBill, tab, bill.copy(imgList = bill.imgList.filterIndexed { ix, _ -> ix != index }))
            }
        },
    )
}

private fun previewAttachment(tab: Int, costBill: MutableState<InvestmentBill>, saleBill: MutableState<InvestmentBill>, index: Int) {
    val imgList = billByTab(costBill, saleBill, tab).imgList
    // An index outside the list opens nothing.
    if (index in imgList.indices) Uni.previewImage(urls = imgList, current = index)
}

/**
 * 投入/转出 切换栏
 * */
@Composable
@Suppress("FunctionName", "LongParameterList")
private fun InvestmentCreateTabBar(
    activeTab: Int,
    redColor: Color,
    greenColor: Color,
    onTapCost: () -> Unit,
    onTapSale: () -> Unit
) {
    // Two equal-width tabs: tab 0 uses redColor and tab 1 uses greenColor when active, and both
    // use black otherwise.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(51.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .investmentBottomDivider(colorResource(R.color.color_DCDCDC)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        InvestmentTabItem(
            text = "投入",
            active = activeTab == 0,
            activeColor = redColor,
            modifier = Modifier.weight(1f),
            onClick = onTapCost
        )
        InvestmentTabItem(
            text = "转出",
            active = activeTab == 1,
            activeColor = greenColor,
            modifier = Modifier.weight(1f),
            onClick = onTapSale
        )
    }
}

@Composable
private fun InvestmentTabItem(
    text: String,
    active: Boolean,
    activeColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier
            .height(50.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 3.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = text,
            color = if (active) activeColor else colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The underline is transparent, not absent, when inactive, so both tabs keep the same
        // height.
        Box(
            modifier = Modifier
                .width(44.dp)
                .height(6.dp)
                .background(if (active) activeColor else Color.Transparent, RoundedCornerShape(10.dp))
        )
    }
}

@Composable
private fun InvestmentFormContent(
    visible: Boolean,
    tab: Int,
    bill: InvestmentBill,
    themeColor: Color,
    focusRequester: FocusRequester,
    overviewAuth: Boolean,
    onOpenBookkeeper: () -> Unit,
    onOpenItem: () -> Unit,
    onMoneyChange: (String) -> Unit,
    onMoneySubmit: () -> Unit,
    onOpenDate: () -> Unit,
    onRemarksChange: (String) -> Unit,
    onChooseImage: () -> Unit,
    onDeleteImage: (Int) -> Unit,
    onPreviewImage: (Int) -> Unit
) {
    // Returning before rememberScrollState drops the form's scroll state while it is hidden, so
    // switching back to a tab starts at the top.
    if (!visible) return
    val scrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The person row is the only one with a portrait; every row keeps the default arrow.
        InvestmentFormRow("姓名", bill.bookkeeper.name, themeColor, showArrow = true, showPortrait = true, portrait = bill.bookkeeper.portrait, onTap = onOpenBookkeeper)
        InvestmentFormRow("事项名称", bill.itemName, themeColor, onTap = onOpenItem)
        // The overview right doubles as the enabled flag for the money and remarks fields.
        InvestmentMoneyRow(if (tab == 0) "投入金额" else "转出金额", bill.money, themeColor, overviewAuth, focusRequester, onMoneyChange, onMoneySubmit)
        InvestmentFormRow(if (tab == 0) "投入日期" else "转出日期", dateText(bill.date), themeColor, onTap = onOpenDate)
        InvestmentRemarksBlock(bill.remarks, overviewAuth, onRemarksChange)
        InvestmentImagesRow(bill.imgList, onChooseImage, onDeleteImage, onPreviewImage)
        Spacer(modifier = Modifier.fillMaxWidth().height(100.dp).background(colorResource(R.color.color_F0F0F0)))
    }
}

@Composable
private fun InvestmentFormRow(
    title: String,
    value: String,
    titleColor: Color,
    showArrow: Boolean = true,
    arrowDown: Boolean = false,
    showPortrait: Boolean = false,
    portrait: String = "",
    onTap: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .investmentBottomDivider()
            .clickable(onClick = onTap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 15.dp),
            color = titleColor,
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.weight(1f))
        // A portrait is drawn only when requested and its URL is not blank; the same test sets the
        // start padding of the value text.
        val hasPortrait = showPortrait && !portrait.isBlank()
        if (hasPortrait) {
            // Circular thumbnail laid over the portrait background
            Box(
                modifier = Modifier.size(31.dp),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.portrait_bg),
                    contentDescription = null,
                    modifier = Modifier.size(31.dp)
                )
                ImageThumb(
                    portrait,
                    Modifier.clip(CircleShape),
                    28.dp,
                    28.dp,
                    28.dp
                )
            }
        }
        // A blank value shows the fixed placeholder text; longer values are cut to one line within
        // 180dp.
        Text(
            text = if (value.isBlank()) "\u672a\u9009\u62e9" else value,
            modifier = Modifier
                .padding(start = if (showPortrait && !portrait.isBlank()) 8.dp else 0.dp)
                .widthIn(max = 180.dp),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        if (showArrow) {
            // No call in this file passes arrowDown, so the second glyph is the one drawn.
            Icon(
                if (arrowDown) "\ueab5" else "\ueac3",
                13f,
                colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 8.dp, end = 15.dp)
            )
        } else {
            Spacer(Modifier.width(15.dp))
        }
    }
}

// A row with a title, a decimal amount field and a unit label.
@Composable
private fun InvestmentMoneyRow(
    title: String,
    money: String,
    titleColor: Color,
    enabled: Boolean,
    focusRequester: FocusRequester,
    onChange: (String) -> Unit,
    onSubmit: () -> Unit
) {
    // Two scaled sizes: 16 for the title, and 17 for the amount, placeholder and unit.
    val scale = displayService.getFontSize(16f)
    val placeholderColor = colorResource(R.color.color_C4C4C4)
    val scaledSize = displayService.getFontSize(17f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(color = colorResource(R.color.color_FFFFFF))
            .investmentBottomDivider(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            fontSize = scale.sp,
            color = titleColor,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 15.dp)
        )
        Spacer(modifier = Modifier.weight(1f))
        Box(
            modifier = Modifier
                .width(160.dp)
                .height(36.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // The placeholder sits under the field in the same Box and disappears once any text is
            // entered.
            if (money.isBlank()) {
                Text(
                    text = "输入金额",
                    fontSize = scaledSize.sp,
                    color = placeholderColor,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Done calls onSubmit, which on this page is clearAmount dropping a trailing dot.
            BasicTextField(
                value = money,
                onValueChange = { next ->
                    if (enabled) {
                        // The change is passed on only while enabled, on top of the field itself
                        // being disabled.
                        onChange(next)
                    }
                },
                enabled = enabled,
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { onSubmit() }),
                textStyle = TextStyle(
                    fontSize = scaledSize.sp,
                    color = titleColor,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
            )
        }
        Text(
            text = "元",
            fontSize = scaledSize.sp,
            color = titleColor,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 8.dp, end = 15.dp)
        )
    }
}

// Remarks field of the form; read-only without the overview right.
@Composable
private fun InvestmentRemarksBlock(
    remarks: String,
    enabled: Boolean,
    onChange: (String) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF))
            .investmentBottomDivider()
            .padding(horizontal = 15.dp, vertical = 10.dp)
    ) {
        // The placeholder is drawn under the field only while the remarks are blank.
        if (remarks.isBlank()) {
            Text(
                text = "请输入备注信息",
                fontSize = displayService.getFontSize(16f).sp,
                color = colorResource(R.color.color_C4C4C4)
            )
        }
        BasicTextField(
            value = remarks,
            onValueChange = onChange,
            enabled = enabled,
            textStyle = TextStyle(fontSize = displayService.getFontSize(16f).sp, color = colorResource(R.color.color_333333)),
            modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp)
        )
    }
}

@Composable
private fun InvestmentImagesRow(
    images: List<String>,
    onChoose: () -> Unit,
    onDelete: (Int) -> Unit,
    onPreview: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(86.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 8.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Tapping a thumbnail opens the preview at its index, and the small red icon in its
        // top-end corner deletes that index.
        images.forEachIndexed { index, item ->
            Box(modifier = Modifier.padding(end = 6.dp).size(55.dp), contentAlignment = Alignment.TopEnd) {
                ImageThumb(item, imageWidth = 55.dp, imageHeight = 55.dp, objectFit = ContentScale.Crop, modifier = Modifier.clickable { onPreview(index) })
                androidx.compose.foundation.Image(painter = painterResource(id = R.drawable.delete_red), contentDescription = null, modifier = Modifier.padding(top = 1.dp, end = 1.dp).size(15.dp).clickable { onDelete(index) })
            }
        }
        // The add tile disappears once five images are shown, the same limit chooseAttachment
        // checks.
        if (images.size < 5) {
            androidx.compose.foundation.Image(painter = painterResource(id = R.drawable.upload_img), contentDescription = null, modifier = Modifier.size(55.dp).clickable { onChoose() }, contentScale = ContentScale.Crop)
        }
    }
}

/**
 * The item name placeholder equals the amount-row title for that side. shouldApplyDefaultCostItem
 * and shouldApplyDefaultSaleItem look for exactly these strings, so a loaded item can replace
 * them. Any status other than 投入 gets the 转出 placeholder.
 */
fun defaultBill(status: String) = InvestmentBill(
    saleStatus = status,
    itemName = if (status == "投入") "投入金额" else "转出金额"
)

private fun Map<String, Any?>.toRouteState(): RouteState {
    // Params may be wrapped under "data"; otherwise the map itself is read.
    val data = this["data"].asMap() ?: this
    var title = data["title"].asString("记一笔投资款")
    var isAdd = title == "记一笔投资款" || title.isNullOrBlank()
    // A book map wins; otherwise only the id is read from "bookId", falling back to the service's
    // current book.
    val book = data["book"].asMap()?.toInvestmentBook()
        ?: InvestmentBook(bookId = data["bookId"].asLong(getBookService().getBookId()))
    val account = data["account"].asMap()?.toInvestmentAccount()
        ?: InvestmentAccount(
            id = data["accountId"].asLong(),
            name = data["accountName"].asString()
        )
    var investmentBill = defaultBill("投入")
    var payBill = defaultBill("转出")
    var defaultSaleStatus = 0
    // A "bill" entry switches the page to edit mode. A 转出 bill fills the sale side and starts on
    // tab 1; any other status fills the cost side on tab 0, and the other side keeps its default.
    // The default create title is swapped for the edit title, but a custom title is kept.
    data["bill"].asMap()?.let { bill ->
        val routeBill = bill.toInvestmentBill()
        title = if (title.isNullOrBlank() || title == "记一笔投资款") "修改投资款" else title
        isAdd = false
        defaultSaleStatus = if (routeBill.saleStatus == "转出") 1 else 0
        if (routeBill.saleStatus == "转出") {
            payBill = routeBill
        } else {
            investmentBill = routeBill
        }
    }
    if (title.isNullOrBlank()) {
        title = if (isAdd) "记一笔投资款" else "修改投资款"
    }
    return RouteState(title, isAdd, defaultSaleStatus, book, account, investmentBill, payBill)
}

/**
 * bookDetails defaults to true when the key is missing; contacts accept any shape that
 * asRecordList can read.
 */
private fun Map<String, Any?>.toInvestmentBook() = InvestmentBook(
    bookId = this["bookId"].asLong(),
    bookRole = this["bookRole"].asString(),
    managerRole = this["managerRole"].asBoolean(),
    bookDetails = this["bookDetails"].asBoolean(true),
    contacts = this["contacts"].asRecordList()
)

/**
 * Uses the same keys that toInvestmentBook reads, so a book sent to the items picker can be read
 * back the same way.
 */
private fun InvestmentBook.toRouteMap() = mapOf(
    "bookId" to bookId,
    "bookRole" to bookRole,
    "managerRole" to managerRole,
    "bookDetails" to bookDetails,
    "contacts" to contacts
)

/**
 * The name falls back to the "itemName" key, which is also the key emitReload uses for the account
 * name.
 */
private fun Map<String, Any?>.toInvestmentAccount() = InvestmentAccount(
    id = this["id"].asLong(),
    name = this["name"].asString().ifBlank { this["itemName"].asString() },
)

/**
 * The portrait falls back to the "portraitUrl" key when "portrait" is blank.
 */
private fun Map<String, Any?>.toInvestmentPerson() = InvestmentPerson(
    name = this["name"].asString(),
    userId = this["userId"].asLong(),
    portrait = this["portrait"].asString().ifBlank { this["portraitUrl"].asString() }
)

private fun Map<String, Any?>.toInvestmentBill(): InvestmentBill {
    // Only an exact 转出 status counts as sale; anything else, including a missing value, becomes
    // 投入.
    val status = if (this["saleStatus"].asString("") == "转出") "转出" else "投入"
    val fallback = defaultBill(status)
    // Missing fields fall back to the default bill. A blank item name gets the side's placeholder
    // so the default item loader can still replace it, and a missing bookkeeper map keeps the
    // default bookkeeper.
    return fallback.copy(
        billId = this["billId"].asLong(0L),
        ownerId = this["ownerId"].asLong(0L),
        itemName = this["itemName"].asString(fallback.itemName).ifBlank { fallback.itemName },
        money = this["money"].asString(""),
        bookkeeper = this["bookkeeper"].asMap()?.toInvestmentPerson() ?: fallback.bookkeeper,
        date = this["date"].asString(""),
        remarks = this["remarks"].asString(""),
        imgList = this["imgList"].asStringList(),
    )
}

/**
 * A bookkeeper without a user id, or whose id matches no contact, is returned unchanged.
 */
private fun InvestmentBill.patchPersonByContacts(list: List<Map<String, Any?>>): InvestmentBill {
    if (bookkeeper.userId <= 0L) {
        return this
    }
    val contact = list.firstOrNull { it["userId"].asLong(0L) == bookkeeper.userId } ?: return this
    // The contact's name is tried first, then its nickname, then the current name; the portrait
    // falls back to the current one.
    return copy(
        bookkeeper = bookkeeper.copy(
            name = contact["name"].asString("").ifBlank { contact["nickname"].asString("") }.ifBlank { bookkeeper.name },
            portrait = contact["portrait"].asString("").ifBlank { bookkeeper.portrait },
        ),
    )
}

/**
 * Posts the book's custom item query and returns the item names. Any code other than 200 gives an
 * empty list, and thrown errors reach the caller.
 */
private suspend fun fetchBookDetailItems(bookId: Long, status: String): List<String> {
    val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
            "customItem/get/items",
            mapOf(
                "userId" to userService.getUser().userId,
                "bookId" to bookId,
                "itemType" to "bookDetail",
                "parent" to "",
            ),
        )
    }
    if (response.responseCode() != 200) {
        return emptyList()
    }
    // The payload may carry one more "data" layer, which is removed here.
    val data = response["data"].resolveNestedData()
    // A plain list is used for both sides. A map is split by side, with costItems for 支出 and
    // saleItems for 收入, and anything else goes through asRecordList.
    val rows = when {
        data is List<*> -> data.mapNotNull { it.asMap() }
        data is Map<*, *> && status == "支出" -> data["costItems"].asRecordList()
        data is Map<*, *> && status == "收入" -> data["saleItems"].asRecordList()
        else -> data.asRecordList()
    }
    // Each row gives "itemName", or "name" when that is blank, and rows with neither are dropped.
    // For a response whose data is {"saleItems":[{"name":"X"}]} and status 收入, the result is
    // ["X"].
    return rows.mapNotNull { row ->
        row["itemName"].asString("").ifBlank { row["name"].asString("") }.takeIf { it.isNotBlank() }
    }
}

private fun Any?.resolveNestedData(): Any? {
    // A map with a non-null "data" entry is replaced by that value; anything else, including a map
    // without that entry, is returned as it is. {"data":[a]} becomes [a].
    val mapValue = asMap()
    return mapValue?.get("data") ?: this
}

/**
 * After trimming, a blank name or the cost placeholder counts as not yet chosen.
 */
private fun shouldApplyDefaultCostItem(name: String): Boolean {
    val value = name.trim()
    return value.isBlank() || value == "投入金额"
}

private fun shouldApplyDefaultSaleItem(name: String): Boolean {
    val value = name.trim()
    return value.isBlank() || value == "转出金额"
}

// Keeps only digits and the first dot, at most two decimals and ten characters.
private fun normalizeMoneyInput(raw: String): String {
    // Trace for " 1a2.3.456": dropping the space and the letter gives "12.3.456", and removing
    // dots after the first gives "12.3456". More than two decimals keeps up to index 2+3, giving
    // "12.34", and the ten-character cap is applied last.
    val cleaned = raw.replace(Regex("\\s"), "")
        .replace(Regex("[^0-9.]"), "")
    val firstDotIndex = cleaned.indexOf('.')
    val withSingleDot = if (firstDotIndex >= 0) {
        cleaned.substring(0, firstDotIndex + 1) + cleaned.substring(firstDotIndex + 1).replace(".", "")
    } else {
        cleaned
    }
    // The cap runs after this step, so "123456789.12" ends up as "123456789.".
    val normalized = if (firstDotIndex >= 0 && withSingleDot.substring(firstDotIndex + 1).length > 2) {
        withSingleDot.substring(0, firstDotIndex + 3)
    } else {
        withSingleDot
    }
    return normalized.take(10)
}

private fun hasMoreThanTwoDecimals(raw: String): Boolean {
    // Counts every character after the first dot, letters and further dots included, so "1.2.3"
    // returns true even though it normalizes to "1.23".
    val cleaned = raw.replace(Regex("\\s"), "")
    val firstDotIndex = cleaned.indexOf('.')
    return firstDotIndex >= 0 && cleaned.substring(firstDotIndex + 1).length > 2
}

private fun dateText(raw: String): String {
    val value = raw.trim()
    // A blank date shows today's date, so an empty bill still displays a day.
    if (value.isBlank()) {
        return LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
    }
    // Keeps the part before the first space, so "yyyy-MM-dd HH:mm:ss" text shows only the day;
    // text without a space is returned whole.
    return value.substringBefore(' ').ifBlank { value }
}

/**
 * Same layout that openDatePicker builds (the day, a space, then HH:mm:ss) and that dateText
 * splits.
 */
private fun currentDateTime(): String =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

private fun currentTimeText(): String =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))

private fun Any?.extractItemName(): String {
    // Strings are trimmed. Maps give "name", or "itemName" when "name" is blank, and any other
    // value yields "".
    return when (this) {
        is String -> trim()
        else -> {
            val map = asMap() ?: return ""
            map["name"].asString("").ifBlank { map["itemName"].asString("") }.trim()
        }
    }
}

/**
 * Prefers "status"; the value read from "code", or 0, is the default passed to asInt.
 */
fun Map<String, Any?>.responseCode(): Int = this["status"].asInt(this["code"].asInt(0))

/**
 * A missing or blank "msg" gives the default.
 */
fun Map<String, Any?>.responseMsg(defaultValue: String): String =
    this["msg"].asString(defaultValue).ifBlank { defaultValue }

private fun Any?.asMap(): Map<String, Any?>? {
    // JSONObject.NULL is treated like null. Map keys are turned into strings, and a string is
    // parsed as a JSON object, giving null when it is not one.
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Each list-like shape keeps only the elements readable as maps; a string is parsed as a JSON
 * array and gives an empty list when parsing fails.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    if (this == null || this == JSONObject.NULL) {
        return emptyList()
    }
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Blank entries are dropped. A string that looks like a JSON array is parsed as one, and any other
 * string becomes a one-element list, so "a.jpg" gives ["a.jpg"] and "" gives [].
 */
private fun Any?.asStringList(): List<String> {
    if (this == null || this == JSONObject.NULL) {
        return emptyList()
    }
    return when (this) {
        is List<*> -> map { it.asString("") }.filter { it.isNotBlank() }
        is Array<*> -> map { it.asString("") }.filter { it.isNotBlank() }
        is JSONArray -> toListValue().map { it.asString("") }.filter { it.isNotBlank() }
        is String -> {
            val value = trim()
            if (value.startsWith("[") && value.endsWith("]")) {
                runCatching { JSONArray(value).toListValue().map { it.asString("") }.filter { it.isNotBlank() } }
                    .getOrDefault(emptyList())
            } else {
                listOf(value).filter { it.isNotBlank() }
            }
        }
        else -> emptyList()
    }
}
