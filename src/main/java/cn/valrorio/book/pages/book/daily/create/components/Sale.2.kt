package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.ApprFlowController
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Whether fields of the sale form may take focus from the system input.
private val LocalSaleSystemInputFocusEnabled: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

// The sale bill form of the daily create page: keeps its editing state and runs its side effects.
@Composable
fun DailyCreateSaleForm(
    bill: CostRefundDailyBillDetail = CostRefundDailyBillDetail(billType = "收入"),
    isCreate: Boolean = true,
    book: SaleDailyCreateBook = SaleDailyCreateBook(),
    isAppring: Boolean = false,
    isApprer: Boolean = false,
    approvalRecords: List<Map<String, Any?>> = emptyList(),
    flowRecords: List<Map<String, Any?>> = emptyList(),
    flows: List<SaleDailyApprovalFlow> = emptyList(),
    payTypes: List<CostRefundDailyPayAccountItem> = emptyList(),
    showBalance: Boolean = false,
    bindItems: List<SaleDailySubjectBindItem> = emptyList(),
    subjects: List<SaleDailySubjectItem> = emptyList(),
    bookset: SaleDailyLinkedBookset? = null,
    refundBill: CostRefundDailyBillDetail? = null,
    canModify: Boolean = true,
    overviewAuth: Boolean = true,
    autoFocusAmount: Boolean = false,
    onAutoFocusAmountConsumed: () -> Unit = {},
    restoreAmountFocus: Boolean = false,
    onRestoreAmountFocusRequested: () -> Unit = {},
    onRestoreAmountFocusConsumed: () -> Unit = {},
    amountKeyboardController: KeyboardCustomController? = null,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>?) -> Unit = { _, _ -> },
    onBillChange: (CostRefundDailyBillDetail) -> Unit = {},
    onDirty: () -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val panelController = remember { ApprFlowController() }
    val internalKeyboardController = remember { KeyboardCustomController() }
    val moneyKeyboardController = amountKeyboardController ?: internalKeyboardController
    // Rebuilt with defaults only when the bill id or create mode changes; the effect on line 84
    // also resyncs it whenever the bill value changes.
    val currentBill = remember(bill.billId, isCreate) { mutableStateOf(ensureSaleDefaults(bill)) }
    // Keys the upload queue per book, bill and mode so forms never share images; book 7, bill 0,
    // create gives "daily-sale:7:0:true".
    val formImageUploadEntityId = remember(book.bookId, bill.billId, isCreate) { "daily-sale:${book.bookId}:${bill.billId}:$isCreate" }
    val uploads = ReliableImageUploadCoordinator.items(formImageUploadEntityId)
    // Succeeded uploads are left out here because the effect on line 105 moves them into imgList.
    val pendingImages = uploads
        .filterNot { it.success }
        .map {
            DailyPendingImage(it.uploadId, it.source, it.progress, it.failed)
        }
    val currentBookset = remember(bookset) { mutableStateOf(bookset) }
    val currentSubjects = remember(subjects) { mutableStateOf(subjects) }
    val showMoneyKeyboardCard = remember { mutableStateOf(false) }
    val amountCursorVisible = remember { mutableStateOf(false) }
    val voucherAmountCursorVisible = remember { mutableStateOf(false) }
    val autoFocusAmountDone = remember { mutableStateOf(false) }
    val systemInputFocusEnabled = remember(bill.billId, isCreate) { mutableStateOf(false) }

    // Keep system input focus off until the soft keyboard has been dismissed.
    LaunchedEffect(bill.billId, isCreate) {
        systemInputFocusEnabled.value = false
        focusManager.clearFocus(force = true)
        Uni.hideKeyboard()
        // Fields cannot take system focus for 250 ms after a bill switch.
        delay(250)
        systemInputFocusEnabled.value = true
    }
    LaunchedEffect(bill) {
        currentBill.value = ensureSaleDefaults(bill)
    }
    // Fill in the bookset name when only its id is known.
    LaunchedEffect(currentBill.value.voucher.bsId, currentBill.value.voucher.bookset, currentBookset.value) {
        val targetBooksetId = currentBill.value.voucher.bsId
        // Nothing to do without a positive id or when the name is already set.
        if (targetBooksetId <= 0L || currentBill.value.voucher.bookset.isNotBlank()) return@LaunchedEffect
        val linked = currentBookset.value
        // A matching linked bookset with a name avoids the network lookup.
        if (linked != null && linked.bsId == targetBooksetId && linked.booksetName.isNotBlank()) {
            val next = currentBill.value.copy(voucher = currentBill.value.voucher.copy(bookset = linked.booksetName))
            currentBill.value = next
            onBillChange(next)
            return@LaunchedEffect
        }
        // A blank result leaves the voucher unchanged.
        val loadedName = withContext(Dispatchers.IO) { fetchBooksetName(targetBooksetId) }
        if (loadedName.isNotBlank()) {
            // Reads currentBill again after the fetch so edits made while it ran are kept.
            val next = currentBill.value.copy(voucher = currentBill.value.voucher.copy(bookset = loadedName))
            currentBill.value = next
            onBillChange(next)
        }
    }
    LaunchedEffect(formImageUploadEntityId, uploads) {
        val succeededImages = uploads.filter { it.success }
        if (succeededImages.isEmpty()) return@LaunchedEffect
        val currentForm = currentBill.value
        val successUrls = succeededImages.map { it.url }
        // URLs already in imgList are skipped, so a repeated emission adds no duplicates.
        val newUrls = successUrls.filter { it !in currentForm.imgList }
        if (newUrls.isNotEmpty()) {
            // The list is capped at 10; with 8 images and 4 new URLs, only the first 2 new ones
            // are kept.
            dailyCreateSaleFormEmit(onBillChange, onDirty, currentBill, currentForm.copy(imgList = (currentForm.imgList + newUrls).take(10)))
        }
        // Every succeeded upload is consumed, including duplicates and ones cut by the cap, so
        // none is handled twice.
        succeededImages.forEach { upload ->
            ReliableImageUploadCoordinator.consume(formImageUploadEntityId, upload.uploadId)
        }
    }
    val approvedRecord = remember(approvalRecords, currentBill.value.billId) { currentApprovedRecord(approvalRecords, currentBill.value.billId) }
    val flowTimelineRecords = remember(flowRecords) {
        flowRecords.map { it.toTimelineFlow() }
    }
    val canEdit = dailyCreateSaleFormCanEditForm(canModify, overviewAuth, isAppring, currentBill)
    LaunchedEffect(autoFocusAmount, isCreate) {
        // Opens the amount keyboard at most once per form and only while the amount is blank.
        if (!autoFocusAmount || !isCreate || autoFocusAmountDone.value || currentBill.value.money.isNotBlank()) return@LaunchedEffect
        // Marked done before the delay so a relaunch during the wait does not open it again.
        autoFocusAmountDone.value = true
        delay(120)
        dailyCreateSaleFormOpenTotalAmountKeyboard(flowRecords, focusManager, moneyKeyboardController, canModify, overviewAuth, isAppring, currentBill, autoFocusAmountDone, voucherAmountCursorVisible, onBillChange, onDirty, amountCursorVisible)
        onAutoFocusAmountConsumed()
    }
    val showAmountKeyboardHint = !isRefund(currentBill.value) && currentBill.value.money.isNotBlank() && approvedRecord?.status != "同意"
    val awaitingApproval = isAppring && currentBill.value.approval.status == "待审批"
    LaunchedEffect(restoreAmountFocus) {
        if (!restoreAmountFocus) return@LaunchedEffect
        delay(650)
        // Reopens only if the amount is still blank after 650 ms; the request is consumed either
        // way.
        if (currentBill.value.money.isBlank()) {
            dailyCreateSaleFormOpenTotalAmountKeyboard(flowRecords, focusManager, moneyKeyboardController, canModify, overviewAuth, isAppring, currentBill, autoFocusAmountDone, voucherAmountCursorVisible, onBillChange, onDirty, amountCursorVisible)
        }
        onRestoreAmountFocusConsumed()
    }

    // While autoFocusAmount is set, system input stays off so the custom amount keyboard keeps the
    // input.
    CompositionLocalProvider(LocalSaleSystemInputFocusEnabled provides (systemInputFocusEnabled.value && !autoFocusAmount)) {
        DailyCreateSaleFormContent(modifier, panelController, amountKeyboardController, moneyKeyboardController, payTypes, showBalance, canEdit, isAppring, isApprer, showAmountKeyboardHint, awaitingApproval, approvedRecord, focusManager, canModify, overviewAuth, currentBill, onBillChange, onDirty, onNavigate, book, isCreate, scope, currentBookset, bindItems, currentSubjects, pendingImages, formImageUploadEntityId, flowTimelineRecords, approvalRecords, refundBill, flowRecords, onRestoreAmountFocusRequested, amountCursorVisible, autoFocusAmountDone, voucherAmountCursorVisible, showMoneyKeyboardCard)
    }
}
