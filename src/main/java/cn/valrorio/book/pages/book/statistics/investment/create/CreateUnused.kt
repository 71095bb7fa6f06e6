/*
 * Drives a Compose screen for creating or editing one investment entry, split into an item tab and
 * a cost tab. The transfer query decides between create and edit mode. Each tab keeps its own bill
 * in remembered state, and the panels change only the visible tab's bill through updateCurrent. On
 * start, a LaunchedEffect fills both bills from a restored draft or from readCreateBillSeed.
 * Saving validates the bill, posts it to the create or edit endpoint, emits a reload, clears the
 * page state and goes back. Deleting asks for confirmation first, and a DisposableEffect registers
 * two event subscriptions and releases them when the screen leaves.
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

/**
 * 投资新增/编辑详情页，承载投资事项和成本核算两个子 Tab。
 */
@Page("/book/statistics/investment/create")
@Composable
fun InvestmentCreateContent(
    @Query("transfer") transfer: String = "",
    vm: InvestmentCreateViewModel = viewModel(),
    onBack: () -> Unit = {},
    @Router router: Router,
) {
    val logger = LocalAppLogger.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    val draftRestore = vm.draftRestore

    // Both keys are remembered per transfer, so a new transfer value gives new keys; pageStateKey,
    // for example "InvestmentCreate:42", is what clearPageState receives on save, delete, back and
    // dispose.
    val sourceKey = remember(transfer) { transfer }
    val pageStateKey = remember(transfer) { "InvestmentCreate:$transfer" }
    var loadError by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var currentTab by remember { mutableIntStateOf(InvestmentSubPanelRegistry.ITEM) }
    var canOverview by remember { mutableStateOf(true) }
    // Starts from whether HiddenTab.DELETE is listed in InvestmentMockData.hiddenTabs and is only
    // handed on to DetailDeleteAction.
    var deleteHidden by remember { mutableStateOf(HiddenTab.DELETE in InvestmentMockData.hiddenTabs) }
    // Filled by the DisposableEffect below; each stays null when the matching registration on
    // activeAccount is null.
    var updateSubscription by remember { mutableStateOf<EventSubscription?>(null) }
    var hiddenSubscription by remember { mutableStateOf<EventSubscription?>(null) }
    // Both bills start as newInvestmentBill() and are replaced once the LaunchedEffect seeds or
    // restores them.
    var itemBill by remember { mutableStateOf(newInvestmentBill()) }
    var costBill by remember { mutableStateOf(newInvestmentBill()) }

    // Examples: "" gives true, "42" gives true because the whole string is digits, "index=3" gives
    // true, "x=islandTransfer" gives true, and "id=7" gives false, which puts the page in edit
    // mode.
    val isCreate by remember(transfer) {
        mutableStateOf(
            transfer.isBlank() ||
                Regex("^\\d+$").matches(transfer) ||
                transfer.startsWith("index=") ||
                transfer.contains("islandTransfer"),
        )
    }

    // Reads currentTab at call time, so a callback built during composition acts on whichever tab
    // is selected when it runs.
    fun currentBill(): InvestmentBill {
        return billByTab(currentTab)
    }

    // Applies a copy-style transform to the current tab's bill and writes the result back for that
    // same tab; every field callback of the item panel goes through here, so the hidden tab's bill
    // is never touched.
    fun updateCurrent(update: InvestmentBill.() -> InvestmentBill) {
        val current = currentBill()
        updateBill(currentTab, current.update())
    }

    // Drops a trailing decimal point left over after editing the amount.
    fun onMoneySubmit(tab: Int) {
        val bill = billByTab(tab)
        if (bill.money.endsWith(".")) {
            updateBill(tab, bill.copy(money = bill.money.dropLast(1)))
        }
    }

    // Hides the keyboard and checks auth first. With 5 or more images it offers to clear the list
    // instead of picking. Otherwise the picker allows 5 minus the current count, so 3 existing
    // images allow 2 more. A non-empty pick is uploaded in a coroutine.
    fun chooseImages(tab: Int) {
        hideKeyboard(focusManager)
        if (!checkOverviewAuth()) return

        val bill = billByTab(tab)
        if (bill.imgList.size >= 5) {
            Uni.showModal_BXRYWIk(
                title = "提示",
                content = "已经有5张照片了,是否清空现有照片？",
                showCancel = true,
                cancelText = "取消",
                confirmText = "清空",
                success = { result: UniShowModalResult ->
                    if (result.confirm) {
                        // Reads the bill again inside the callback instead of reusing bill, so
                        // edits made while the modal was open survive and only imgList is emptied.
                        updateBill(tab, billByTab(tab).copy(imgList = emptyList()))
                    }
                },
            )
            return
        }

        Uni.chooseImage(
            count = 5 - bill.imgList.size,
            success = { uris: List<*> ->
                if (uris.isNotEmpty()) {
                    scope.launch {
                        uploadChosenImages(tab, uris, logger)
                    }
                }
            },
        )
    }

    fun deleteImage(tab: Int, index: Int) {
        if (!checkOverviewAuth()) return
        Uni.showModal_BXRYWIk(
            title = "提示",
            content = "确定删除此照片吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "删除",
            success = { result: UniShowModalResult ->
                if (result.confirm) {
                    // Drops only the entry at index; an index outside the list leaves it
                    // unchanged.
                    val nextList = billByTab(tab).imgList.filterIndexed { ix, _ -> ix != index }
                    updateBill(tab, billByTab(tab).copy(imgList = nextList))
                }
            },
        )
    }

    fun previewImage(tab: Int, index: Int) {
        val imgList = billByTab(tab).imgList
        // An out-of-range index opens no preview.
        if (index in imgList.indices) {
            Uni.previewImage(
                urls = imgList,
                current = index,
            )
        }
    }

    // Returns the first failing message in this order, and an empty string means valid; money ""
    // gives "请输入金额" before the number check, while money "abc" gives "请输入正确的金额".
    fun validateBill(bill: InvestmentBill): String {
        return when {
            bill.itemName.isBlank() -> "请选择投资事项"
            bill.money.isBlank() -> "请输入金额"
            bill.money.toDoubleOrNull() == null -> "请输入正确的金额"
            bill.bookkeeper.name.isBlank() -> "请选择姓名"
            else -> ""
        }
    }

    fun saveBill() {
        // The submitting flag stops a second save while one is running; it is cleared in the
        // finally below.
        if (!checkOverviewAuth() || submitting) return
        val current = currentBill()
        val validationMsg = validateBill(current)
        if (validationMsg.isNotBlank()) {
            Uni.showToast(validationMsg)
            return
        }

        // Falls back to bookService.bookId when book.bookId is zero or negative, and no request is
        // sent unless both ids end up positive.
        val bookId = book.bookId.takeIf { id -> id > 0 } ?: bookService.bookId
        val userId = userService.user.userId
        if (bookId <= 0 || userId <= 0) {
            Uni.showFailToast("账本信息异常")
            return
        }

        scope.launch {
            submitting = true
            withContext(Dispatchers.IO) { isCreate }
            // The loading text depends on create or edit mode.
            Uni.showLoading(if (isCreate) "正在保存" else "正在修改")

            try {
                // The request runs on the IO dispatcher; any response whose code is not 200 shows
                // its message or "保存失败" and stops.
                val response = withContext(Dispatchers.IO) {
                    saveBillRequest(userId, bookId, current, isCreate, account)
                }
                if (response.responseCode() != 200) {
                    Uni.showFailToast(response.responseMsg("保存失败"))
                    // Returning from the launch inside try still runs finally, so the loading
                    // overlay is hidden and submitting is reset.
                    return@launch
                }
                Uni.showSuccessToast("保存成功")
                emitReload()
                // The page waits one second after the success toast before it clears the saved
                // state and navigates back.
                delay(1000)
                clearPageState(pageStateKey)
                onBack()
            } catch (e: Exception) {
                logger.error("[InvestmentCreate] save failed", e.message ?: "")
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                Uni.hideLoading()
                submitting = false
            }
        }
    }

    fun deleteBill() {
        // Delete only works in edit mode and needs a positive billId. The bill is captured before
        // the modal, so the one deleted is the bill shown when delete was tapped.
        if (!checkOverviewAuth() || isCreate) return
        val current = currentBill()
        if (current.billId <= 0L) {
            Uni.showFailToast("账单信息异常")
            return
        }

        Uni.showModal_BXRYWIk(
            title = "提示",
            content = "确定删除该投资款吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "删除",
            success = { result: UniShowModalResult ->
                if (result.confirm) {
                    scope.launch {
                        Uni.showLoading("正在通信")
                        try {
                            val response = withContext(Dispatchers.IO) {
                                try {
                                    // A request exception becomes a code 500 map carrying its
                                    // message, or "网络失败" when the message is null, so it follows
                                    // the non-200 toast path instead of the outer catch.
                                    deleteBillRequest(current)
                                } catch (exception: Exception) {
                                    mapOf(
                                        "code" to 500,
                                        "codeMsg" to (exception.message ?: "网络失败"),
                                    )
                                }
                            }

                            if (response.responseCode() == 200) {
                                Uni.showSuccessToast("删除成功!")
                                emitReload()
                                // Waits 1.5 seconds here, against 1 second after a save, before
                                // leaving the page.
                                delay(1500)
                                clearPageState(pageStateKey)
                                onBack()
                                return@launch
                            }

                            Uni.showFailToast(response.responseMsg("删除失败"))
                        } catch (exception: Exception) {
                            logger.error("[InvestmentCreate] delete failed", exception.message ?: "")
                            // Shows the exception message, falling back to "删除失败" when it is null
                            // or blank.
                            Uni.showFailToast(exception.message?.ifBlank { "删除失败" } ?: "删除失败")
                        } finally {
                            Uni.hideLoading()
                        }
                    }
                }
            },
        )
    }

    // Tabs can only be switched while creating a new entry.
    fun selectTab(tab: Int) {
        // Only tab values 0 and 1 are accepted, and taps are ignored entirely in edit mode.
        if (isCreate && tab >= 0 && tab < 2) {
            hideKeyboard(focusManager)
            currentTab = tab
        }
    }

    // Keyed on Unit, so it registers once when the screen enters composition. Dispose unregisters
    // the callbacks and clears the page state, which means leaving by any path drops the saved
    // state.
    DisposableEffect(Unit) {
        updateSubscription = activeAccount.updateLedger?.let { registration ->
            eventService.on("wechat:investment-statistics-update", registration)
        }

        hiddenSubscription = activeAccount.hiddenTab?.let { registration ->
            eventService.on("wechat:investment-statistics-hidden", registration)
        }

        onDispose {
            unregisterCallbacks()
            clearPageState(pageStateKey)
        }
    }

    // Reruns when sourceKey or draftRestore changes. A restored draft wins first. Edit mode
    // without a draft then shows an error, and only create mode reads a fresh seed.
    LaunchedEffect(sourceKey, draftRestore) {
        val restoredBill = draftRestore?.bill
        if (restoredBill != null) {
            itemBill = restoredBill
            costBill = restoredBill
            // coerceIn keeps a restored tab inside the ITEM..COST range, so a stale or invalid tab
            // value cannot select a missing panel.
            currentTab = draftRestore.tab.coerceIn(
                InvestmentSubPanelRegistry.ITEM,
                InvestmentSubPanelRegistry.COST,
            )
            loadError = ""
            return@LaunchedEffect
        }

        // Edit mode cannot load here without a draft, so the error screen is shown and submitting
        // is reset.
        if (!isCreate) {
            loadError = "缺少列表业务数据，无法加载投资详情"
            submitting = false
            return@LaunchedEffect
        }

        // readCreateBillSeed runs on IO; any exception it throws becomes null and leads to the
        // error branch with blank bills.
        val baseDetail = withContext(Dispatchers.IO) {
            try {
                readCreateBillSeed(transfer)
            } catch (exception: Exception) {
                null
            }
        }
        if (baseDetail == null) {
            loadError = "初始化投资表单失败"
            itemBill = newInvestmentBill()
            costBill = newInvestmentBill()
            return@LaunchedEffect
        }

        // The same seed goes into both tabs, and the item tab is selected.
        val item = baseDetail
        itemBill = item
        costBill = item
        currentTab = InvestmentSubPanelRegistry.ITEM
        loadError = ""
    }

    val loading = loadingState.value
    // Loading is checked first, so it hides any error; a non-blank loadError comes next, and the
    // form renders only when neither applies.
    when {
        loading -> {
            Page(title = uiCopy.createTitle) {
                Removable(visible = true) {
                    EmptyState(text = "正在打开投资新增现场", loading = true)
                }
            }
        }

        !loadError.isNullOrBlank() -> {
            Page(title = uiCopy.createTitle) {
                Removable(visible = true) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(uiCopy.pageBg),
                    ) {
                        EmptyState(text = requireNotNull(loadError), loading = false)
                    }
                }
            }
        }

        else -> {
            // Back navigation repeats the dispose cleanup: it hides the keyboard, unregisters the
            // callbacks and clears the page state before onBack.
            Page(
                title = uiCopy.createTitle,
                onNavigationClick = {
                    hideKeyboard(focusManager)
                    unregisterCallbacks()
                    clearPageState(pageStateKey)
                    onBack()
                },
                rightActions = if (isCreate) {
                    // No right action in create mode; the delete action exists only when editing.
                    null
                } else {
                    {
                        DetailDeleteAction(
                            deleteHidden = deleteHidden,
                            submitting = submitting,
                            inCreate = isCreate,
                            onDelete = { deleteBill() },
                        )
                    }
                },
            ) {
                Removable(
                    visible = true,
                    modifier = Modifier
                        .fillMaxSize()
                        .background(uiCopy.pageBg),
                ) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        Spacer(modifier = Modifier.statusBarsPadding())
                        Spacer(modifier = Modifier.height(8.dp))
                        Column(
                            modifier = Modifier
                                .padding(horizontal = 0.dp, vertical = 10.dp)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 15.dp, vertical = 10.dp),
                        ) {
                            InvestmentTabBar(
                                currentTab = currentTab,
                                inCreate = isCreate,
                                onItemTabClick = { selectTab(0) },
                                onCostTabClick = { selectTab(1) },
                            )
                        }

                        // This scroll state is separate from the tab bar's, so the panel scrolls
                        // on its own within the height left by weight(1f).
                        val state = rememberScrollState()
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .verticalScroll(state),
                        ) {
                            // Tab values other than ITEM or COST render no panel, but the trailing
                            // spacer is still drawn.
                            when (currentTab) {
                                InvestmentSubPanelRegistry.ITEM -> {
                                    InvestmentItemPanel(
                                        bill = currentBill(),
                                        inCreate = isCreate,
                                        hideKeyboard = { focusManager.clearFocus(force = true) },
                                        onUpdateBillBO = { updateCurrent { copy(bookkeeper = it) } },
                                        onUpdateSn = { updateCurrent { copy(sn = it) } },
                                        onUpdateItemName = { updateCurrent { copy(itemName = it) } },
                                        onUpdateInType = { updateCurrent { copy(inType = it) } },
                                        onUpdateMoney = { updateCurrent { copy(money = it) } },
                                        onUpdateDate = { updateCurrent { copy(investDate = it) } },
                                        onUpdateTransfer = { updateCurrent { copy(sourceName = it) } },
                                        onUpdateRemarks = { updateCurrent { copy(remark = it) } },
                                        onChooseImages = { chooseImages(currentTab) },
                                        onDeleteImage = { deleteImage(currentTab, it) },
                                        onPreviewImage = { previewImage(currentTab, it) },
                                        onSave = ::saveBill,
                                        onMoneySubmit = { onMoneySubmit(currentTab) },
                                    )
                                }

                                InvestmentSubPanelRegistry.COST -> {
                                    InvestmentCostPanel(
                                        bill = currentBill(),
                                        inCreate = isCreate,
                                        hideKeyboard = { focusManager.clearFocus(force = true) },
                                        onUpdateBillCost = { item: InvestmentBill ->
                                            updateCurrent {
                                                // Copies only totalRevenue and totalExpense from the
                                                // edited item; every other field of the current bill
                                                // stays as it was.
                                                copy(totalRevenue = item.totalRevenue, totalExpense = item.totalExpense)
                                            }
                                        },
                                        onSave = ::saveBill,
                                    )
                                }
                            }

                            // Adds 80 dp of empty space after the panel at the end of the scroll
                            // area.
                            Spacer(modifier = Modifier.height(80.dp))
                        }

                        // The save bar appears only in edit mode; in create mode, saving goes
                        // through the panels' onSave.
                        if (!isCreate) {
                            InvestmentSaveBar(
                                currentTab = currentTab,
                                loading = submitting,
                                onSave = ::saveBill,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds the payload and picks the create or edit path from isCreate. It posts to the base URL
 * with default P2P headers, masking enabled and plain-text decoding. saveBill reads the returned
 * map through responseCode and responseMsg.
 */
private suspend fun saveBillRequest(
    userId: Long,
    bookId: Long,
    bill: InvestmentBill,
    isCreate: Boolean,
    account: InvestmentAccount,
): Map<String, Any> {
    val payload = buildSavePayload(userId, bookId, bill, account)
    val url = if (isCreate) "/bill/statistics/investment/create" else "/bill/statistics/investment/edit"
    val headers = ModSnsApi.defaultP2PHeaders()
    return ModSnsApi.post(
        uri = url,
        params = payload,
        isBaseURL = true,
        header = headers,
        isMask = true,
        resultDecoder = ::decodePlainTextResponse,
    )
}

/**
 * Identifies the bill by sn, with "bSettop" fixed to "0"; deleteBill checks billId, yet only sn is
 * sent here.
 */
private suspend fun deleteBillRequest(
    bill: InvestmentBill,
): Map<String, Any> {
    val headers = ModSnsApi.defaultP2PHeaders()
    return ModSnsApi.post(
        uri = "/bill/statistics/investment/delete",
        params = mapOf(
            "bSettop" to "0",
            "sn" to bill.sn,
        ),
        isBaseURL = true,
        header = headers,
        isMask = true,
        resultDecoder = ::decodePlainTextResponse,
    )
}

/**
 * A bookId of 0, the default, is treated by saveBill as unset, which makes it fall back to
 * bookService.bookId.
 */
data class InvestmentBook(
    val bookId: Long = 0,
    val bookRole: String? = null,
    val managerRole: Boolean = false,
    val bookDetails: Boolean = true,
    val contacts: List<Map<String, Any?>> = emptyList(),
)

data class InvestmentAccount(
    val id: Long = 0,
    val name: String? = null,
)

data class InvestmentPerson(
    val name: String? = null,
    val userId: Long = 0,
    val portrait: String? = null,
)

/**
 * money is kept as a String so partly typed values such as "12." can be held until validateBill
 * parses it. billId must be positive for delete, sn is the delete key, and imgList is kept at 5 or
 * fewer by chooseImages.
 */
data class InvestmentBill(
    val id: Long = 0,
    val createTime: Long = 0,
    val saleStatus: String? = null,
    val title: String? = null,
    val carId: Long? = null,
    val carPlate: String? = null,
    val fkMoney: String? = null,
    val remark: String? = null,
    val waybillId: Long? = null,
    val billId: Long = 0,
    val sn: String = "",
    val money: String = "",
    val imgList: List<String> = emptyList(),
)

/**
 * With the defaults, the title is empty, isAdd is false, defaultSaleStatus is 0, and the book,
 * account and both bills are default instances.
 */
internal data class RouteState(
    val title: String = "",
    val isAdd: Boolean = false,
    val defaultSaleStatus: Int = 0,
    val book: InvestmentBook = InvestmentBook(),
    val account: InvestmentAccount = InvestmentAccount(),
    val investmentBill: InvestmentBill = InvestmentBill(),
    val payBill: InvestmentBill = InvestmentBill(),
)

