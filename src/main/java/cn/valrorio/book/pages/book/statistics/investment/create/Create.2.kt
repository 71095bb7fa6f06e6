package cn.valrorio.book.pages.book.statistics.investment.create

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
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

@Composable
private fun InvestmentCreateContent(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
) {
    val logger = remember { Logger("InvestmentCreate") }
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val datePickerController = remember { DatePickerController() }
    val accountPickerRequester = remember { FocusRequester() }
    val itemPickerRequester = remember { FocusRequester() }
    val state = remember(params) { params.toRouteState() }
    val pageStateKey = remember(state) { state.pageStateKey() }
    // Consuming removes the draft, so it is applied once per pageStateKey; any later composition
    // with the same key starts from route state unless a new draft was stored.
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
    // Baselines are keyed on pageStateKey, not remembered once. A restored draft carries its own
    // baseline, so edits made before the draft was stored still count as unsaved.
    val baselineCostBill = remember(pageStateKey) {
        mutableStateOf(savedDraft?.baselineCostBill ?: state.costBill)
    }
    val baselineSaleBill = remember(pageStateKey) {
        mutableStateOf(savedDraft?.baselineSaleBill ?: state.saleBill)
    }
    val isSubmitting = remember { mutableStateOf(false) }
    val isNavigating = remember { mutableStateOf(false) }
    val personSubscription = remember { mutableStateOf(EventSubscription()) }
    val itemSubscription = remember { mutableStateOf(EventSubscription()) }
    val backgroundColor = colorResource(R.color.color_F0F0F0)
    val bottomBarColor = colorResource(R.color.color_FFFFFF)
    val costColor = colorResource(R.color.color_C40000)
    val saleColor = colorResource(R.color.color_279F45)
    // Keyed on params, so this whole setup runs again whenever the route arguments change.
    LaunchedEffect(params) {
        hideKeyboard(focusManager)
        overviewAuth.value = bookService.overviewAuth()
        // A bookId of zero or below is treated as unset and filled from the current book in
        // bookService.
        if (book.value.bookId <= 0L) {
            book.value = book.value.copy(bookId = bookService.bookId)
        }
        // A blank title falls back to a default that depends on create or edit mode; a non-blank
        // draft or route title is kept.
        if (title.value.isBlank()) {
            title.value = if (isCreate.value) "记一笔投资款" else "修改投资款"
        }
        initDefaultBills(costBill, saleBill, baselineCostBill, baselineSaleBill)
        (0 until 2).forEach { index ->
            EventUtil.consumeSticky(investmentCreatePickerEvent(pageStateKey, "person", index))?.let { value ->
                applyBookkeeperResult(costBill, saleBill, pageStateKey, title, isCreate, activeTab, book, account, baselineCostBill, baselineSaleBill, index, value)
            }
            EventUtil.consumeSticky(investmentCreatePickerEvent(pageStateKey, "item", index))?.let { value ->
                applyItemResult(costBill, saleBill, pageStateKey, title, isCreate, activeTab, book, account, baselineCostBill, baselineSaleBill, index, value)
            }
        }
        // Bookkeepers and items refresh in child coroutines, so they run alongside the edit-data
        // load and do not wait for each other.
        launch {
            refreshBookkeepers(book, costBill, saleBill, baselineCostBill, baselineSaleBill, logger)
        }
        launch {
            refreshItems(book, costBill, baselineCostBill, saleBill, baselineSaleBill, logger)
        }
        // The edit-data load runs on the IO dispatcher, keeping it off the main thread.
        withContext(Dispatchers.IO) {
            loadEditData(isCreate)
        }
    }
    // Keyed on Unit, so subscriptions are released only once, when this screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            releaseSubscriptions(focusManager, personSubscription, itemSubscription, isNavigating, pageStateKey)
        }
    }
    Column(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(backgroundColor)
            .pointerInput(focusManager) {
                awaitEachGesture {
                    // With requireUnconsumed = false, a tap that a child field or button already
                    // handled still clears focus, so the keyboard closes on any touch.
                    awaitFirstDown(requireUnconsumed = false)
                    focusManager.clearFocus()
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = currentTitle(title, isCreate),
            rightText = if (isCreate.value) "" else "删除",
            rightColor = costColor,
            rightTextSize = 16,
            onBack = {
                leavePage(onBack, focusManager, personSubscription, itemSubscription, pageStateKey)
            },
            onRight = {
                deleteBill(coroutineScope, overviewAuth, isCreate, activeTab, costBill, saleBill, book, onBack, logger, account, pageStateKey)
            },
            interceptBack = costBill.value != baselineCostBill.value || saleBill.value != baselineSaleBill.value,
            onSave = {
                saveBill(coroutineScope, overviewAuth, isSubmitting, activeTab, costBill, saleBill, book, onBack, logger, isCreate, account, pageStateKey)
            },
        )
        // Tabs are shown only when creating; editing works on a single existing bill.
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
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(backgroundColor),
            contentAlignment = Alignment.TopStart,
        ) {
            // In create mode the first form is fixed to tab 0 and a second form below shows tab 1,
            // with activeTab only choosing which is visible. In edit mode a single form shows the
            // bill of activeTab.
            val displayTab = if (isCreate.value) 0 else activeTab.intValue
            InvestmentFormContent(
                activeTab.intValue == 0 || !isCreate.value,
                displayTab,
                billByTab(costBill, saleBill, displayTab),
                currentThemeColor(costColor, saleColor, displayTab),
                if (!isCreate.value && activeTab.intValue != 0) itemPickerRequester else accountPickerRequester,
                overviewAuth.value,
                {
                    // Edit callbacks use the same index as displayTab; passing activeTab directly
                    // in create mode would change the sale bill from the cost form.
                    openBookkeeperPicker(if (isCreate.value) 0 else activeTab.intValue, pageStateKey, focusManager, overviewAuth, personSubscription, costBill, saleBill, title, isCreate, activeTab, book, account, baselineCostBill, baselineSaleBill, onNavigate, coroutineScope, isNavigating)
                },
                {
                    openItemPicker(if (isCreate.value) 0 else activeTab.intValue, pageStateKey, focusManager, overviewAuth, itemSubscription, costBill, saleBill, title, isCreate, activeTab, book, account, baselineCostBill, baselineSaleBill, onNavigate, coroutineScope, isNavigating)
                },
                { value ->
                    updateAmount(if (isCreate.value) 0 else activeTab.intValue, costBill, saleBill, focusManager, value)
                },
                {
                    clearAmount(if (isCreate.value) 0 else activeTab.intValue, costBill, saleBill)
                },
                {
                    openDatePicker(if (isCreate.value) 0 else activeTab.intValue, datePickerController, focusManager, overviewAuth, costBill, saleBill)
                },
                { value ->
                    updateRemark(if (isCreate.value) 0 else activeTab.intValue, costBill, saleBill, value)
                },
                {
                    chooseAttachment(if (isCreate.value) 0 else activeTab.intValue, focusManager, overviewAuth, costBill, saleBill, coroutineScope, logger)
                },
                { value ->
                    updateOption(if (isCreate.value) 0 else activeTab.intValue, overviewAuth, costBill, saleBill, value)
                },
                { index ->
                    removeAttachment(if (isCreate.value) 0 else activeTab.intValue, costBill, saleBill, index)
                }
            )
            if (isCreate.value) {
                // This second form stays composed in create mode so the sale bill keeps its field
                // state while the cost tab is shown.
                InvestmentFormContent(
                    activeTab.intValue == 1,
                    1,
                    billByTab(costBill, saleBill, 1),
                    saleColor,
                    itemPickerRequester,
                    overviewAuth.value,
                    {
                        openBookkeeperPicker(1, pageStateKey, focusManager, overviewAuth, personSubscription, costBill, saleBill, title, isCreate, activeTab, book, account, baselineCostBill, baselineSaleBill, onNavigate, coroutineScope, isNavigating)
                    },
                    {
                        openItemPicker(1, pageStateKey, focusManager, overviewAuth, itemSubscription, costBill, saleBill, title, isCreate, activeTab, book, account, baselineCostBill, baselineSaleBill, onNavigate, coroutineScope, isNavigating)
                    },
                    { value ->
                        updateAmount(1, costBill, saleBill, focusManager, value)
                    },
                    {
                        clearAmount(1, costBill, saleBill)
                    },
                    {
                        openDatePicker(1, datePickerController, focusManager, overviewAuth, costBill, saleBill)
                    },
                    { value ->
                        updateRemark(1, costBill, saleBill, value)
                    },
                    {
                        chooseAttachment(1, focusManager, overviewAuth, costBill, saleBill, coroutineScope, logger)
                    },
                    { value ->
                        updateOption(1, overviewAuth, costBill, saleBill, value)
                    },
                    { index ->
                        removeAttachment(1, costBill, saleBill, index)
                    }
                )
            }
        }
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
                        // Runs the same save path as the nav bar's onSave, so both entry points
                        // respect isSubmitting.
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
        LabelDatePicker(datePickerController)
    }
}
