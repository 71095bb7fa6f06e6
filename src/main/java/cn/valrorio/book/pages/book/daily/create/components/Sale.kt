package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import cn.valrorio.common.components.ApprFlow
import cn.valrorio.common.components.ApprTimeline
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.ApprFlowController
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.components.ApprFlowShowOptions
import cn.valrorio.common.services.userService
import cn.valrorio.common.components.DatePickerSingleResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.draw.alpha
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import coil.compose.AsyncImage
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.focus.focusProperties
import kotlin.text.isBlank
import kotlin.text.take
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import cn.valrorio.common.components.ImageThumb
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.components.ApprTimelinePerson
import cn.valrorio.common.components.ApprTimelineStep
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import org.json.JSONArray
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import androidx.compose.runtime.State
import org.json.JSONObject
import androidx.compose.runtime.Composer

/**
 * Time in milliseconds that the restoreAmountFocus effect waits before it checks the amount and
 * may reopen the amount keypad. If restoreAmountFocus turns false during the wait, that run is
 * cancelled and onRestoreAmountFocusConsumed is not called.
 */
private const val SALE_RETURN_FOCUS_DELAY_MS = 650L
private const val SALE_ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"
private const val SALE_ROUTE_ITEM = "pages/book/common/custom/items"
private const val SALE_ROUTE_LINK_BOOKSET = "pages/book/manage/linkbookset/linkbookset"
private const val SALE_ROUTE_PAY_TYPE = "pages/book/common/paytype_selector/paytype_selector"
private const val SALE_ROUTE_PERSON = "pages/book/common/selector/selector"
private const val SALE_ROUTE_SUBJECT = "pages/bookset/subjects/select/select"
private const val SALE_ROUTE_VOUCHER_FILE = "pages/bookset/add/file/file"

// Whether fields of the sale form may take focus from the system input.
private val LocalSaleSystemInputFocusEnabled: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

// The sale bill form of the daily create page: keeps its editing state and runs its side effects.
@Composable
fun DailyCreateSaleForm(
    bill: CostRefundDailyBillDetail = CostRefundDailyBillDetail(saleStatus = "收入"),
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
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onBillChange: (CostRefundDailyBillDetail) -> Unit = {},
    onDirty: () -> Unit = {}
) {
    // Scope tied to this composition. applyPickedDate and toggleVoucherSend launch in it, so their
    // I/O and the bill updates that follow are cancelled if the form leaves the screen before they
    // finish.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Controller for the approval flow picker. It is remembered once per form and drawn by
    // ApprFlow at the bottom of DailyCreateSaleFormContent, where toggleApproval calls show on it.
    val panelController = remember { ApprFlowController() }
    val internalKeyboardController = remember { KeyboardCustomController() }
    // A controller passed in by the page takes precedence. The form draws the internal one only
    // when amountKeyboardController is null, so every handler below opens and closes whichever
    // keypad this line resolves to.
    val moneyKeyboardController = amountKeyboardController ?: internalKeyboardController
    // Keyed on bill id and create mode. Switching to another bill replaces the local state. A new
    // bill object with the same id is copied in by the LaunchedEffect(bill) below instead.
    val currentBill = remember(bill.billId, isCreate) { mutableStateOf(bill.ensureSaleDefaults()) }
    // Upload queue key for this form; with bookId 7 and billId 0 in create mode it is
    // "daily-sale:7:0:true". A change to any of these three values points the form at a different
    // queue, and images queued under the old key are no longer shown or merged here.
    val formImageUploadEntityId = remember(book.bookId, bill.billId, isCreate) { "daily-sale:${book.bookId}:${bill.billId}:$isCreate" }
    // Read on every recomposition. The list holds both finished and unfinished uploads, and the
    // effect keyed on it below moves the finished ones into the bill.
    val uploads = ReliableImageUploadCoordinator.items(formImageUploadEntityId)
    // Unfinished uploads, failed ones included, go to the grid with their progress and failed flag
    // so the user can retry them. Succeeded uploads are left to the merge effect.
    val pendingImages = uploads
        .filterNot { it.success }
        .map {
            DailyPendingImage(it.uploadId, it.source, it.progress, it.failed)
        }
    // Local copies that toggleVoucherSend may fill with a loaded bookset or subject list. They
    // reset to the caller's values whenever the bookset or subjects argument changes.
    val currentBookset = remember(bookset) { mutableStateOf(bookset) }
    val currentSubjects = remember(subjects) { mutableStateOf(subjects) }
    val showMoneyKeyboardCard = remember { mutableStateOf(false) }
    // Cursor flag of the total amount row, written by the total keypad's show-or-hide callback.
    // Opening the voucher keypad writes it false, so only one blinking cursor shows.
    val amountCursorVisible = remember { mutableStateOf(false) }
    // Cursor flag of the voucher amount row, written by the voucher keypad's show-or-hide
    // callback. Opening the total keypad writes it false.
    val voucherAmountCursorVisible = remember { mutableStateOf(false) }
    // Set by the auto-focus effect. It is also passed as the totalKeyboardOpen argument, so every
    // opening of the total keypad sets it. Once it is true, the auto-focus effect no longer opens
    // the keypad.
    val autoFocusAmountDone = remember { mutableStateOf(false) }
    // Starts false for each bill, so text fields cannot take focus until the effect below has
    // cleared focus and hidden the soft keyboard.
    val systemInputFocusEnabled = remember(bill.billId, isCreate) { mutableStateOf(false) }

    // Keep system input focus off until the soft keyboard has been dismissed.
    LaunchedEffect(bill.billId, isCreate) {
        systemInputFocusEnabled.value = false
        focusManager.clearFocus(force = true)
        Uni.hideKeyboard()
        // A fixed 250 ms wait rather than a signal from the keyboard. If the bill id or mode
        // changes during the wait, this run is cancelled and a new one starts again from false.
        delay(250)
        systemInputFocusEnabled.value = true
    }
    LaunchedEffect(bill) {
        // Takes over the caller's bill, normalized, whenever a different object arrives. This
        // overwrites local edits the caller has not echoed back, and it calls neither onBillChange
        // nor onDirty.
        currentBill.value = bill.ensureSaleDefaults()
    }
    // Fill in the bookset name when only its id is known.
    LaunchedEffect(currentBill.value.voucher.bsId, currentBill.value.voucher.bookset, currentBookset.value) {
        // Nothing to do without a positive bookset id, or when the voucher already names its
        // bookset. A name written by this effect changes one of its own keys, and the rerun then
        // returns at this line.
        val targetBooksetId = currentBill.value.voucher.bsId
        if (targetBooksetId <= 0L || currentBill.value.voucher.bookset.isNotBlank()) return@LaunchedEffect
        val linked = currentBookset.value
        // The linked bookset supplies the name without I/O only when its id matches the voucher's.
        // The bill is assigned directly, so onBillChange is called but onDirty is not, and
        // ensureSaleDefaults is skipped.
        if (linked != null && linked.bsId == targetBooksetId && linked.booksetName.isNotBlank()) {
            val next = currentBill.value.copy(voucher = currentBill.value.voucher.copy(bookset = linked.booksetName))
            currentBill.value = next
            onBillChange(next)
            return@LaunchedEffect
        }
        // Otherwise the name is fetched off the main thread. A blank result leaves the bill
        // unchanged until one of the keys changes again.
        val loadedName = withContext(Dispatchers.IO) { fetchBooksetName(targetBooksetId) }
        if (loadedName.isNotBlank()) {
            val next = currentBill.value.copy(voucher = currentBill.value.voucher.copy(bookset = loadedName))
            currentBill.value = next
            onBillChange(next)
        }
    }
    // Reruns each time the coordinator's item list changes; only succeeded uploads are acted on.
    LaunchedEffect(formImageUploadEntityId, uploads) {
        val succeededImages = uploads.filter { it.success }
        if (succeededImages.isEmpty()) return@LaunchedEffect
        val currentForm = currentBill.value
        val successUrls = succeededImages.map { it.url }
        // Urls already in imgList are skipped, so a success that is seen twice does not add a
        // duplicate.
        val newUrls = successUrls.filter { it !in currentForm.imgList }
        if (newUrls.isNotEmpty()) {
            // take(10) keeps the first ten images. With 9 in imgList and 3 new urls, the result
            // has 10 and the other two urls are dropped. emit also marks the form dirty.
            emit(onBillChange, onDirty, currentBill, currentForm.copy(imgList = (currentForm.imgList + newUrls).take(10)))
        }
        // Every succeeded upload is consumed, including ones skipped as duplicates or cut by the
        // cap. The coordinator list therefore shrinks, and this effect does not see those uploads
        // again.
        succeededImages.forEach { upload ->
            ReliableImageUploadCoordinator.consume(formImageUploadEntityId, upload.uploadId)
        }
    }
    // Recomputed only when the records or the bill id change. The value is the first record for
    // this bill whose status is "同意", or null.
    val approvedRecord = remember(approvalRecords, currentBill.value.billId) { approvalRecords.currentApprovedRecord(currentBill.value.billId) }
    // Approval history is converted once per records list, for ApprTimeline.
    val flowTimelineRecords = remember(flowRecords) {
        flowRecords.map { it.toTimelineFlow() }
    }
    // Recomputed on every recomposition from the latest lastApproval, so a change in the bill's
    // approval state locks or unlocks the rows at once.
    val canEdit = canEditForm(canModify, overviewAuth, isAppring, currentBill)
    LaunchedEffect(autoFocusAmount, isCreate) {
        // Auto focus runs at most once per form. It is skipped when not requested, when editing an
        // existing bill, after it already ran, or when the amount is filled. On these early
        // returns onAutoFocusAmountConsumed is not called.
        if (!autoFocusAmount || !isCreate || autoFocusAmountDone.value || currentBill.value.money.isNotBlank()) return@LaunchedEffect
        autoFocusAmountDone.value = true
        // Short wait before opening the keypad. The opener still checks edit rights and approved
        // steps, and may show a message instead of opening.
        delay(120)
        dailyCreateSaleFormOpenTotalAmountKeyboard(flowRecords, focusManager, moneyKeyboardController, canModify, overviewAuth, isAppring, currentBill, autoFocusAmountDone, voucherAmountCursorVisible, onBillChange, onDirty, amountCursorVisible)
        // Reported after the open attempt, whether or not the keypad actually opened.
        onAutoFocusAmountConsumed()
    }
    // currentApprovedRecord only returns records whose status is "同意", so the last condition holds
    // exactly when approvedRecord is null.
    val showAmountKeyboardHint = !currentBill.value.isRefund() && currentBill.value.money.isNotBlank() && approvedRecord?.status != "同意"
    // True only while the page is in approval mode and the bill is pending. It disables the amount
    // row and turns on the dashed mask in the detail panel.
    val awaitingApproval = isAppring && currentBill.value.approval.status == "待审批"
    LaunchedEffect(restoreAmountFocus) {
        if (!restoreAmountFocus) return@LaunchedEffect
        // After the wait, the amount keypad reopens only if the amount is still blank, for example
        // after the item selector returned without money being set. Consumed is reported either
        // way.
        delay(SALE_RETURN_FOCUS_DELAY_MS)
        if (currentBill.value.money.isBlank()) {
            dailyCreateSaleFormOpenTotalAmountKeyboard(flowRecords, focusManager, moneyKeyboardController, canModify, overviewAuth, isAppring, currentBill, autoFocusAmountDone, voucherAmountCursorVisible, onBillChange, onDirty, amountCursorVisible)
        }
        onRestoreAmountFocusConsumed()
    }

    // Text fields read this local in focusProperties. They can take focus only after the start-up
    // delay, and never while autoFocusAmount is requested.
    CompositionLocalProvider(LocalSaleSystemInputFocusEnabled provides (systemInputFocusEnabled.value && !autoFocusAmount)) {
        // Arguments are positional and many share a type (Boolean, MutableState<Boolean>). A
        // reordering here still compiles but wires flags to the wrong rows, so keep it in step
        // with the parameter list of DailyCreateSaleFormContent.
        DailyCreateSaleFormContent(modifier, panelController, amountKeyboardController, moneyKeyboardController, payTypes, showBalance, canEdit, isAppring, isApprer, showAmountKeyboardHint, awaitingApproval, approvedRecord, focusManager, canModify, overviewAuth, currentBill, onBillChange, onDirty, onNavigate, book, isCreate, scope, currentBookset, bindItems, currentSubjects, pendingImages, formImageUploadEntityId, flowTimelineRecords, approvalRecords, refundBill, flowRecords, onRestoreAmountFocusRequested, amountCursorVisible, autoFocusAmountDone, voucherAmountCursorVisible, showMoneyKeyboardCard)
    }
}

// The rows of the sale form: item, amount, the detail panel, remarks, images, approval records and
// footer; each row's tap runs its action above. The date picker and the approval flow picker sit
// over the rows.
@Composable
private fun DailyCreateSaleFormContent(
    modifier: Modifier,
    panelController: ApprFlowController,
    amountKeyboardController: KeyboardCustomController?,
    moneyKeyboardController: KeyboardCustomController,
    payTypes: List<CostRefundDailyPayAccountItem>,
    showBalance: Boolean,
    canEdit: Boolean,
    isAppring: Boolean,
    isApprer: Boolean,
    showAmountKeyboardHint: Boolean,
    awaitingApproval: Boolean,
    approvedRecord: CostRefundApprovalRecordItem?,
    focusManager: FocusManager,
    canModify: Boolean,
    overviewAuth: Boolean,
    currentBill: MutableState<CostRefundDailyBillDetail>,
    onBillChange: (CostRefundDailyBillDetail) -> Unit,
    onDirty: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    book: SaleDailyCreateBook,
    isCreate: Boolean,
    scope: CoroutineScope,
    currentBookset: MutableState<SaleDailyLinkedBookset?>,
    bindItems: List<SaleDailySubjectBindItem>,
    currentSubjects: MutableState<List<SaleDailySubjectItem>>,
    pendingImages: List<DailyPendingImage>,
    formImageUploadEntityId: String,
    flowTimelineRecords: List<ApprTimelineFlow>,
    approvalRecords: List<Map<String, Any?>>,
    refundBill: CostRefundDailyBillDetail?,
    flowRecords: List<Map<String, Any?>>,
    onRestoreAmountFocusRequested: () -> Unit,
    amountCursorVisible: MutableState<Boolean>,
    autoFocusAmountDone: MutableState<Boolean>,
    voucherAmountCursorVisible: MutableState<Boolean>,
    showMoneyKeyboardCard: MutableState<Boolean>,
) {
    // Snapshot used for drawing only. The handlers read currentBill.value again when they run, so
    // they see edits made after this composition.
    val bill = currentBill.value
    // Local to this content; it opens through openDatePicker and closes on confirm or cancel.
    val datePickerOpen = remember { mutableStateOf(false) }
    // One blocked handler shared by the disabled rows. It only shows the matching modal or toast
    // and changes nothing.
    val blocked = { showCannotEditToast(overviewAuth, canModify, isAppring, currentBill) }
    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // The arrow shows only when the form is editable, but the row is always tappable.
            // openItemSelector does its own checks and shows the reason when it refuses.
            SaleTopRow("收入项目", bill.itemName, bill.fieldColorRes(), canEdit) {
                openItemSelector(flowRecords, onNavigate, book, focusManager, moneyKeyboardController, canModify, overviewAuth, isAppring, currentBill, bindItems, onRestoreAmountFocusRequested, onBillChange, onDirty)
            }
            // Editable only when the form is editable and no approval is pending. A tap on the
            // disabled row goes to the blocked handler instead of the keypad opener.
            SaleMoneyRow("金额", bill.money, bill.fieldColorRes(), canEdit && !awaitingApproval, amountCursorVisible.value, {
                dailyCreateSaleFormOpenTotalAmountKeyboard(flowRecords, focusManager, moneyKeyboardController, canModify, overviewAuth, isAppring, currentBill, autoFocusAmountDone, voucherAmountCursorVisible, onBillChange, onDirty, amountCursorVisible)
            }, blocked)
            // Most panel callbacks run their own guardEdit. The panel also replaces several of
            // them with onBlockedClick when canEdit is false.
            SaleDetailPanel(
                bill = bill,
                payTypes = payTypes,
                showBalance = showBalance,
                canEdit = canEdit,
                isAppring = isAppring,
                isApprer = isApprer,
                showApprovalButton = !bill.isRefund(),
                showMask = awaitingApproval,
                approvedRecord = approvedRecord,
                booksetName = currentBookset.value?.booksetName.orEmpty(),
                onBookkeeperClick = { openBookkeeperSelector(onNavigate, book, focusManager, moneyKeyboardController, canModify, overviewAuth, isAppring, currentBill, onBillChange, onDirty) },
                onDateClick = { openDatePicker(focusManager, moneyKeyboardController, canModify, overviewAuth, isAppring, currentBill, datePickerOpen) },
                onPayTypeClick = { openPayTypeSelector(onNavigate, book, payTypes, focusManager, moneyKeyboardController, canModify, overviewAuth, isAppring, currentBill, onBillChange, onDirty) },
                onVoucherFilesClick = { openVoucherFiles(focusManager, moneyKeyboardController, onNavigate, currentBill, canModify, overviewAuth, isAppring, onBillChange, onDirty) },
                onApprovalToggle = { toggleApproval(book, panelController, true, focusManager, moneyKeyboardController, canModify, overviewAuth, isAppring, currentBill, onBillChange, onDirty) },
                onApprovalRemarksChange = { emit(onBillChange, onDirty, currentBill, currentBill.value.copy(approval = currentBill.value.approval.copy(remarks = it))) },
                onApprovalReplyChange = { emit(onBillChange, onDirty, currentBill, currentBill.value.copy(approval = currentBill.value.approval.copy(reply = it))) },
                onVoucherToggle = { toggleVoucherSend(scope, focusManager, moneyKeyboardController, canModify, overviewAuth, isAppring, currentBill, onBillChange, onDirty, book, onNavigate, bindItems, currentBookset, currentSubjects) },
                onVoucherSubjectClick = { dailyCreateSaleFormOpenVoucherSubject(onNavigate, book, focusManager, moneyKeyboardController, canModify, overviewAuth, isAppring, currentBill, onBillChange, onDirty, it) },
                showVoucherCursor = voucherAmountCursorVisible.value,
                onVoucherMoneyEditClick = { dailyCreateSaleFormOpenVoucherAmountKeyboard(focusManager, moneyKeyboardController, canModify, overviewAuth, isAppring, currentBill, amountCursorVisible, onBillChange, onDirty, voucherAmountCursorVisible) },
                onBlockedClick = blocked,
            )
            // Remarks go straight to emit; the editor itself cuts input to 500 characters.
            SaleRemarksEditor(bill.remarks, canEdit, { emit(onBillChange, onDirty, currentBill, currentBill.value.copy(remarks = it)) }, blocked)
            DailyReliableImageGrid(
                images = bill.imgList,
                pendingImages = pendingImages,
                canEdit = canEdit,
                onChoose = { dailyCreateSaleFormChooseImages(pendingImages, focusManager, moneyKeyboardController, canModify, overviewAuth, isAppring, currentBill, formImageUploadEntityId) },
                onDelete = { index -> emit(onBillChange, onDirty, currentBill, currentBill.value.copy(imgList = currentBill.value.imgList.filterIndexed { i, _ -> i != index })) },
                onPreview = { index -> previewImages(onNavigate, currentBill, index) },
                onRetry = { dailyCreateSaleFormRetryDailySaleImage(formImageUploadEntityId, focusManager, moneyKeyboardController, canModify, overviewAuth, isAppring, currentBill, it) },
            )
            // One timeline per approval flow record; last is true only for the final record.
            flowTimelineRecords.forEachIndexed { index, flow -> ApprTimeline(flow = flow, last = index == flowTimelineRecords.lastIndex) }
            // The footer shows creation and last change only for an existing bill.
            SaleFooterInfo(isCreate, bill)
        }
        // Drawn over the rows while open. Confirm closes the picker first, then validates and
        // applies the date in a coroutine, so a refused date leaves the picker closed.
        if (datePickerOpen.value) {
            DatePickerSingle(
                value = bill.date,
                onConfirm = { write(datePickerOpen, false); onDatePicked(scope, book, currentBill, onBillChange, onDirty, it) },
                onCancel = { dismissDatePicker(datePickerOpen) },
            )
        }
        // Always composed. It draws the approval flow picker only after toggleApproval calls show
        // on panelController.
        ApprFlow(controller = panelController)
        // The amount keypad the rows open; a page that passes its own controller draws it itself.
        if (amountKeyboardController == null) KeyboardCustom(controller = moneyKeyboardController)
    }
}

/**
 * Reads the live value of the form state. Handlers use it instead of a captured bill, so each read
 * sees the newest edit, including edits made while a coroutine was suspended.
 */
private fun currentBill(state: MutableState<CostRefundDailyBillDetail>): CostRefundDailyBillDetail = state.value

private fun linkedBookset(state: MutableState<SaleDailyLinkedBookset>): SaleDailyLinkedBookset = state.value

private fun subjectItems(state: MutableState<List<SaleDailySubjectItem>>): List<SaleDailySubjectItem> = state.value

private fun read(state: MutableState<Boolean>): Boolean = state.value

private fun write(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Write path for user edits: normalize with ensureSaleDefaults, store, then report. For example,
 * money "12.345" is stored and reported as "12.34", and a blank pay type becomes "其他". The state
 * is written before emitBill, so code that reads the state from the callback sees the new bill.
 * notifyChange false skips only the dirty notification.
 */
internal fun emit(
    emitBill: (CostRefundDailyBillDetail) -> Unit,
    notify: () -> Unit,
    state: MutableState<CostRefundDailyBillDetail>,
    bill: CostRefundDailyBillDetail,
    notifyChange: Boolean = true
) {
    val safeBill = bill.ensureSaleDefaults()
    state.value = safeBill
    emitBill(safeBill)
    if (notifyChange) notify()
}

/**
 * True only when isRoot and isKeepAndEdit are both true and, if isApprove is set, lastApproval is
 * still "未申请". For example, isApprove true with lastApproval "待审批" gives false. The form's call
 * sites pass canModify, overviewAuth and isAppring in that order.
 */
internal fun canEditForm(
    isRoot: Boolean,
    isKeepAndEdit: Boolean,
    isApprove: Boolean,
    state: MutableState<CostRefundDailyBillDetail>
): Boolean = isRoot && isKeepAndEdit && (!isApprove || currentBill(state).lastApproval == "未申请")

/**
 * Shows one message for the first matching case, checked in this order. A sealed bill without
 * isRoot gets a modal, then any lack of isRoot gets a modal. A sealed bill without isKeepAndEdit
 * gets a toast, then any lack of isKeepAndEdit, then a pending approval. The sealed checks come
 * first so a sealed bill gets the sealing message; when no case matches, nothing is shown.
 */
internal fun showCannotEditToast(
    isRoot: Boolean,
    isKeepAndEdit: Boolean,
    isApprove: Boolean,
    state: MutableState<CostRefundDailyBillDetail>
) {
    if (!isRoot && currentBill(state).closed) {
        Uni.showModal(content = "该账单已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。", showCancel = false)
        return
    }
    if (!isRoot) {
        Uni.showModal(content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。", showCancel = false)
        return
    }
    if (!isKeepAndEdit && currentBill(state).closed) {
        Uni.showToast("该账单已封账，仅可查看无法修改")
        return
    }
    if (!isKeepAndEdit) {
        Uni.showToast("您暂无权限操作，请联系管理员开通日常记账修改权限")
        return
    }
    if (isApprove && currentBill(state).lastApproval != "未申请") {
        Uni.showToast("等待审批中，无法修改")
    }
}

/**
 * Common entry for row taps. Focus, the system keyboard and the custom keypad are all dismissed
 * before the rights check, so even a refused tap closes any open input. Returns true when the form
 * may be edited; otherwise it shows the reason and returns false.
 */
internal fun guardEdit(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController,
    isRoot: Boolean,
    isKeepAndEdit: Boolean,
    isApprove: Boolean,
    state: MutableState<CostRefundDailyBillDetail>
): Boolean {
    focusManager.clearFocus(force = false)
    Uni.hideKeyboard()
    keyboardController.close()
    if (canEditForm(isRoot, isKeepAndEdit, isApprove, state)) return true
    showCannotEditToast(isKeepAndEdit, isRoot, isApprove, state)
    return false
}

// The listener still waiting for each kind of selector, as event name and subscription id.
private val pendingSaleCallbacks = mutableMapOf<String, Pair<String, String>>()

/**
 * Registers a one-shot listener and returns the event name a selector page should post its result
 * to, such as "daily_create_sale_item_" followed by the current milliseconds. Only one listener
 * per prefix stays pending: a second call with the same prefix removes the first before adding its
 * own.
 */
private fun registerCallback(prefix: String, callback: (Map<String, Any?>) -> Unit): String {
    // A listener of the same kind left from a selector page closed without a choice is removed.
    pendingSaleCallbacks.remove(prefix)?.let { (oldEvent, oldId) -> EventUtil.off(oldEvent, oldId) }
    val eventName = "daily_create_sale_${prefix}_${System.currentTimeMillis()}"
    // lateinit lets the listener body refer to the id that EventUtil.on returns for it.
    lateinit var subscriptionId: String
    // One-shot listener: unsubscribes itself after the first delivery.
    subscriptionId = EventUtil.on(eventName) { param ->
        try {
            // A parameter that cannot be read as a map is ignored, but the finally block still
            // removes the listener.
            param.asMap()?.let(callback)
        } finally {
            // finally removes the listener even when the callback throws, so each event name
            // delivers at most once.
            EventUtil.off(eventName, subscriptionId)
            // Clears the pending entry only when it still points to this subscription, so a newer
            // registration with the same prefix is not erased.
            if (pendingSaleCallbacks[prefix]?.second == subscriptionId) pendingSaleCallbacks.remove(prefix)
        }
    }
    // Recorded so that the next registration with this prefix can remove the listener if no result
    // ever arrives.
    pendingSaleCallbacks[prefix] = eventName to subscriptionId
    return eventName
}

/**
 * Checks edit rights, then refund bills, then approved steps, and each failed check stops with a
 * message. It then registers the item callback and opens the item page. After a choice, the bill
 * is emitted with triggerCalcIfChanged, and triggerCalc is called when the amount is still blank.
 * At the form's call site these two are onDirty and onRestoreAmountFocusRequested.
 */
internal fun openItemSelector(
    approvalSteps: List<Map<String, Any?>>,
    navigateRoute: (String, Map<String, Any?>) -> Unit,
    currentBook: SaleDailyCreateBook,
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController,
    isRoot: Boolean,
    isKeepAndEdit: Boolean,
    isApprove: Boolean,
    state: MutableState<CostRefundDailyBillDetail>,
    bindItems: List<SaleDailySubjectBindItem>,
    triggerCalc: () -> Unit,
    emitStateChange: (CostRefundDailyBillDetail) -> Unit,
    triggerCalcIfChanged: () -> Unit,
    status: String = "收入"
) {
    if (!guardEdit(focusManager, keyboardController, isRoot, isKeepAndEdit, isApprove, state)) return
    if (currentBill(state).isRefund()) {
        Uni.showToast("退款项目，无法修改")
        return
    }
    // Any approved step in the flow records locks the item name, even when the record as a whole
    // is not approved.
    if (approvalSteps.hasApprovedStep()) {
        Uni.showToast("该账单已报销，无法修改项目名称")
        return
    }
    val eventName = registerCallback("item") { param ->
        val selectedName = param["itemName"].asString(param["name"].asString()).trim()
        // The name is read from itemName with name as the fallback value, then trimmed. A blank
        // name ends the callback without touching the bill.
        if (selectedName.isBlank()) return@registerCallback
        val selectedId = param["id"].asLong()
        // A missing or non-positive id keeps the bill's previous item id while the name changes.
        val resolvedId = if (selectedId > 0L) selectedId else currentBill(state).itemId
        val draft = currentBill(state).copy(
            itemName = selectedName,
            itemId = resolvedId
        )
        // When the item has a binding, the binding's bookset and debit and credit subjects replace
        // the voucher's.
        val updateDraft = draft.matchBindSubject(bindItems)
        emit(emitStateChange, triggerCalcIfChanged, state, updateDraft)
        if (updateDraft.money.isBlank()) triggerCalc()
    }
    // curItem and curItemId let the page mark the current choice. With the default status, the
    // title becomes "选择收入项目".
    navigateRoute(
        "pages/book/common/custom/items",
        mapOf(
            "title" to "选择${status}项目",
            "type" to "daily",
            "event" to eventName,
            "callbackId" to eventName,
            "book" to currentBook.toRouteMap(),
            "curItem" to currentBill(state).itemName,
            "curItemId" to currentBill(state).itemId,
            "status" to status
        )
    )
}

/**
 * Guarded like the other selectors. The chosen person is stored three ways: the name in
 * bookkeeper, the id in bookkeeperId and the whole reference in bookkeeperInfo. The current
 * reference and the book id are sent to the page.
 */
internal fun openBookkeeperSelector(
    navigateRoute: (String, Map<String, Any?>) -> Unit,
    currentBook: SaleDailyCreateBook,
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController,
    isRoot: Boolean,
    isKeepAndEdit: Boolean,
    isApprove: Boolean,
    state: MutableState<CostRefundDailyBillDetail>,
    emitStateChange: (CostRefundDailyBillDetail) -> Unit,
    triggerCalcIfChanged: () -> Unit
) {
    if (!guardEdit(focusManager, keyboardController, isRoot, isKeepAndEdit, isApprove, state)) return
    val eventName = registerCallback("bookkeeper") { param ->
        val selected = CostRefundDailyPersonRef(
            name = param["name"].asString(),
            userId = param["userId"].asLong(),
            portrait = param["portrait"].asString(param["portraitUrl"].asString())
        )
        emit(
            emitStateChange,
            triggerCalcIfChanged,
            state,
            currentBill(state).copy(
                bookkeeper = selected.name,
                bookkeeperId = selected.userId,
                bookkeeperInfo = selected
            )
        )
    }
    navigateRoute(
        "pages/book/common/selector/selector",
        mapOf(
            "title" to "选择姓名",
            "event" to eventName,
            "item" to currentBill(state).bookkeeperInfo.toRouteMap(),
            "bookId" to currentBook.bookId
        )
    )
}

/**
 * Only opens the picker, after guardEdit. The date itself is applied by onDatePicked when the
 * picker confirms.
 */
internal fun openDatePicker(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController,
    isRoot: Boolean,
    isKeepAndEdit: Boolean,
    isApprove: Boolean,
    state: MutableState<CostRefundDailyBillDetail>,
    datePickerPanelState: MutableState<Boolean>
) {
    if (!guardEdit(focusManager, keyboardController, isRoot, isKeepAndEdit, isApprove, state)) return
    datePickerPanelState.value = true
}

/**
 * Applies a date already normalized to yyyy-MM-dd. Both strings are zero-padded in this form, so
 * plain string comparison orders them like dates, and a future date is replaced by today before
 * the seal check.
 */
private fun applyPickedDate(
    scope: CoroutineScope,
    currentBook: SaleDailyCreateBook,
    state: MutableState<CostRefundDailyBillDetail>,
    emitStateChange: (CostRefundDailyBillDetail) -> Unit,
    triggerCalcIfChanged: () -> Unit,
    dateText: String
) {
    scope.launch {
        val today = nowDate()
        val normalizedDate = if (dateText > today) today else dateText
        // CanUseCheck runs off the main thread. When it refuses, a modal is shown and the bill
        // keeps its old date.
        val canUseDate = withContext(Dispatchers.IO) { currentBook.CanUseCheck(normalizedDate) }
        if (!canUseDate) {
            Uni.showModal(content = "该收支日期已封账！请选择其他日期；如有需要请联系账本管理员解封日期之后再操作。", showCancel = false)
            return@launch
        }
        emit(
            emitStateChange,
            triggerCalcIfChanged,
            state,
            currentBill(state).copy(date = normalizedDate)
        )
        // The warning comes after the bill already holds today's date, so the clamped date is
        // saved and the user is told why.
        if (dateText > today) Uni.showToast("收款日期不能超过今天")
    }
}

/**
 * Sends the current pay type, its id and the full account list as route maps; onPayTypeRowSelected
 * handles the result.
 */
internal fun openPayTypeSelector(
    navigateRoute: (String, Map<String, Any?>) -> Unit,
    currentBook: SaleDailyCreateBook,
    payAccounts: List<CostRefundDailyPayAccountItem>,
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController,
    isRoot: Boolean,
    isKeepAndEdit: Boolean,
    isApprove: Boolean,
    state: MutableState<CostRefundDailyBillDetail>,
    emitStateChange: (CostRefundDailyBillDetail) -> Unit,
    triggerCalcIfChanged: () -> Unit,
    status: String = "收入"
) {
    if (!guardEdit(focusManager, keyboardController, isRoot, isKeepAndEdit, isApprove, state)) return
    val eventName = registerCallback("pay_type") { param ->
        onPayTypeRowSelected(state, emitStateChange, triggerCalcIfChanged, param)
    }
    navigateRoute(
        "pages/book/common/paytype_selector/paytype_selector",
        mapOf(
            "callbackId" to eventName,
            "event" to eventName,
            "type" to "payType",
            "book" to currentBook.toRouteMap(),
            "curItem" to currentBill(state).payType,
            "curItemId" to currentBill(state).payTypeId,
            "status" to status,
            "list" to payAccounts.map { it.toRouteMap() }
        )
    )
}

// Handlers of the sale form for the pay-type row, the voucher files, the approval toggle and the
// voucher send toggle.
private fun onPayTypeRowSelected(
  state: MutableState<CostRefundDailyBillDetail>,
  onBillChange: (CostRefundDailyBillDetail) -> Unit,
  onDirty: () -> Unit,
  row: Map<String, Any?>,
) {
  // The row name is read from itemName with name as the fallback. A blank name is stored as "其他",
  // the same default ensureSaleDefaults uses.
  val selectedName = row["itemName"].asString(row["name"].asString()).trim().ifBlank { "其他" }
  var bill = currentBill(state)
  // The id comes from the row alone; the previous pay type id is not used as a fallback.
  bill = bill.copy(payTypeId = row["id"].asLong(), payType = selectedName)
  emit(onBillChange, onDirty, state, bill)
}

/**
 * Not guarded by guardEdit: the files page opens in every case, and only its mode changes. Focus,
 * the system keyboard and the keypad are still dismissed first.
 */
internal fun openVoucherFiles(
  manager: FocusManager,
  controller: KeyboardCustomController,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  state: MutableState<CostRefundDailyBillDetail>,
  editable: Boolean,
  approvable: Boolean,
  sendable: Boolean,
  onBillChange: (CostRefundDailyBillDetail) -> Unit,
  onDirty: () -> Unit,
) {
  manager.clearFocus()
  Uni.hideKeyboard()
  controller.close()
  // Files are only viewable while approval is pending, the form is locked or a voucher already exists.
  val readOnly = currentBill(state).approval.status == "待审批" || !canEditForm(editable, approvable, sendable, state) || currentBill(state).voucher.vid > 0L
  // In read-only mode no listener is registered and an empty callbackId is sent, so the page has
  // no event to post back to.
  val callbackId = if (readOnly) {
    ""
  } else {
    registerCallback("voucher_file") { result ->
      val updatedVoucher = currentBill(state).voucher.copy(files = result["files"].asAnyList())
      emit(onBillChange, onDirty, state, currentBill(state).copy(voucher = updatedVoucher))
    }
  }
  // The page receives the current files, a title built from the item name followed by "[凭证文件]",
  // the remarks as content, and the read-only flag as "look".
  onNavigate(
    "pages/bookset/add/file/file",
    mapOf(
      "files" to currentBill(state).voucher.files,
      "pdfTitle" to "${currentBill(state).itemName}[凭证文件]",
      "pdfContent" to currentBill(state).remarks,
      "name" to "文件",
      "callbackId" to callbackId,
      "look" to readOnly,
    ),
  )
}

/**
 * Works as a switch. A pending approval is withdrawn at once: the status resets to "未申请" and the
 * flow id and name are cleared. Otherwise the approval flow picker opens, and the chosen flow sets
 * status "待审批" with its id and name. hasFlow decides whether the current flow id is preselected; 0
 * is sent otherwise.
 */
internal fun toggleApproval(
  book: SaleDailyCreateBook,
  apprController: ApprFlowController,
  hasFlow: Boolean,
  manager: FocusManager,
  keyboardController: KeyboardCustomController,
  editable: Boolean,
  approvable: Boolean,
  sendable: Boolean,
  state: MutableState<CostRefundDailyBillDetail>,
  onBillChange: (CostRefundDailyBillDetail) -> Unit,
  onDirty: () -> Unit,
) {
  if (!guardEdit(manager, keyboardController, editable, approvable, sendable, state)) return
  if (currentBill(state).approval.status == "待审批") {
    val updatedApproval = currentBill(state).approval.copy(status = "未申请", flowId = 0L, flowName = "")
    emit(onBillChange, onDirty, state, currentBill(state).copy(approval = updatedApproval))
    return
  }
  // A non-positive book id stops here, before the picker opens.
  if (book.bookId <= 0L) {
    Uni.showToast("账本信息异常")
    return
  }
  // Book id, flow id and user id are converted to Int for the picker options; the first argument
  // is the literal 1.
  apprController.show(
    ApprFlowShowOptions(
      1,
      book.bookId.toInt(),
      if (hasFlow) currentBill(state).approval.flowId.toInt() else 0,
      userService.runtimeUserId.toInt(),
      { result ->
        val approval = currentBill(state).approval.copy(status = "待审批", flowId = result.flowId.toLong(), flowName = result.flowName)
        // The picked flow replaces any previous flow; its id is converted back to Long.
        emit(onBillChange, onDirty, state, currentBill(state).copy(approval = approval))
      },
    ),
  )
}

/**
 * Switches the voucher send flag. Turning it off clears bsId and vid at once. Turning it on runs
 * in a coroutine that finds the linked bookset and picks the target bookset from the item's
 * binding. It loads subjects and the bookset name as needed and resolves the debit and credit
 * subjects. It then emits the voucher with the bill's money and today's date.
 */
private fun toggleVoucherSend(
  scope: CoroutineScope,
  manager: FocusManager,
  controller: KeyboardCustomController,
  editable: Boolean,
  approvable: Boolean,
  sendable: Boolean,
  state: MutableState<CostRefundDailyBillDetail>,
  onBillChange: (CostRefundDailyBillDetail) -> Unit,
  onDirty: () -> Unit,
  book: SaleDailyCreateBook,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  bindItems: List<SaleDailySubjectBindItem>,
  booksetState: MutableState<SaleDailyLinkedBookset?>,
  localSubjects: MutableState<List<SaleDailySubjectItem>>,
) {
  if (!guardEdit(manager, controller, editable, approvable, sendable, state)) return
  if (currentBill(state).voucher.send) {
    val updatedVoucher = currentBill(state).voucher.copy(send = false, bsId = 0L, vid = 0L)
    emit(onBillChange, onDirty, state, currentBill(state).copy(voucher = updatedVoucher))
    return
  }
  scope.launch {
    // The cached bookset is used when present. Otherwise it is loaded off the main thread and the
    // result is stored, null included, so a missing link is looked up again on the next tap.
    val linked = booksetState.value ?: withContext(Dispatchers.IO) {
      loadLinkedBookset(book)
    }.also { setBooksetState(booksetState, it) }
    if (linked == null || linked.bsId <= 0L) {
      // Without a linked bookset, the roles "员工" and "核心员工" only get a toast, while any other role
      // is sent to the page that links one. No voucher change is made in either case.
      if (book.bookRole == "员工" || book.bookRole == "核心员工") {
        Uni.showToast("当前账本暂未绑定会计账套，请联系账本管理员设置")
        return@launch
      }
      onNavigate("pages/book/manage/linkbookset/linkbookset", emptyMap())
      return@launch
    }
    // Digits are dropped from the item name before it is matched against bindings, the same key
    // matchBindSubject uses.
    val itemName = normalizeItemName(currentBill(state).itemName)
    val sendBinding = bindItems.firstOrNull { it.item == itemName }
    // A binding with a positive bookset id redirects the voucher to that bookset; otherwise the
    // linked bookset is used.
    val targetBsId = sendBinding?.bsId?.takeIf { it > 0L } ?: linked.bsId
    // Subjects of the linked bookset are cached locally; other booksets are always fetched.
    val sendSubjects = if (targetBsId == linked.bsId && subjectItems(localSubjects).isNotEmpty()) {
      subjectItems(localSubjects)
    } else {
      // An empty cache for the linked bookset is also filled here, so the next toggle can read it
      // without I/O.
      toSaleSubjects(withContext(Dispatchers.IO) { loadSubjectList(targetBsId) }).also {
        if (targetBsId == linked.bsId) setSubjectListState(localSubjects, it)
      }
    }
    // Each side keeps the voucher's own code if it exists in the target bookset's subjects, else
    // the binding's code if it exists there, else becomes empty. The name comes from the same
    // source as the chosen code.
    val debitSubject = resolveVoucherSubject(
      currentCode = currentBill(state).voucher.jie,
      currentName = currentBill(state).voucher.jieName,
      bindCode = sendBinding?.jie.orEmpty(),
      bindName = sendBinding?.jieName.orEmpty(),
      subjectList = sendSubjects,
    )
    val creditSubject = resolveVoucherSubject(
      currentCode = currentBill(state).voucher.dai,
      currentName = currentBill(state).voucher.daiName,
      bindCode = sendBinding?.dai.orEmpty(),
      bindName = sendBinding?.daiName.orEmpty(),
      subjectList = sendSubjects,
    )
    // The linked bookset's name is reused; another bookset's name is fetched.
    val targetBookName = if (targetBsId == linked.bsId) {
      linked.booksetName
    } else {
      withContext(Dispatchers.IO) { fetchBooksetName(targetBsId) }
    }
    // The bill is read again after all suspensions, so edits made while loading are kept. The
    // voucher money is set from the current total, and the voucher date is today.
    val updatedVoucher = currentBill(state).voucher.copy(
      send = true,
      jie = debitSubject.code,
      jieName = debitSubject.name,
      dai = creditSubject.code,
      daiName = creditSubject.name,
      money = currentBill(state).money,
      date = nowDate(),
      bsId = targetBsId,
      bookset = targetBookName,
    )
    emit(onBillChange, onDirty, state, currentBill(state).copy(voucher = updatedVoucher))
  }
}

/**
 * Guarded, and refused once the voucher is recorded (vid above 0). The selection page gets the
 * current subjects and setting, plus toJie; the route option "type" is passed as 4. Its result
 * replaces both debit and credit subjects and the setting, while a missing or non-positive bsId
 * keeps the current one.
 */
fun dailyCreateSaleFormOpenVoucherSubject(
    navigate: (String, Map<String, Any>) -> Unit,
    book: SaleDailyCreateBook,
    manager: FocusManager,
    controller: KeyboardCustomController,
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    billState: MutableState<CostRefundDailyBillDetail>,
    onBillChange: (CostRefundDailyBillDetail) -> Unit,
    onDirty: () -> Unit,
    toJie: Boolean
) {
    if (!guardEdit(manager, controller, canModify, overviewAuth, isAppring, billState)) return
    if (billState.value.voucher.vid > 0L) {
        Uni.showToast("该凭证已被记录，无法修改")
        return
    }
    val callbackId = registerCallback("voucher_subject") { selected ->
        val bsId = asLong(selected["bsId"])
        emit(
            onBillChange,
            onDirty,
            billState,
            billState.value.copy(
                voucher = billState.value.voucher.copy(
                    jie = asString(selected["jie"]),
                    jieName = asString(selected["jieName"]),
                    dai = asString(selected["dai"]),
                    daiName = asString(selected["daiName"]),
                    setting = asString(selected["setting"]),
                    bsId = if (bsId > 0L) bsId else billState.value.voucher.bsId,
                )
            )
        )
    }
    navigate("pages/bookset/subjects/select/select", mapOf(
        "type" to 4,
        "name" to normalizeItemName(billState.value.itemName),
        "jie" to billState.value.voucher.jie,
        "jieName" to billState.value.voucher.jieName,
        "dai" to billState.value.voucher.dai,
        "daiName" to billState.value.voucher.daiName,
        "setting" to billState.value.voucher.setting,
        "toJie" to toJie,
        "event" to callbackId,
        "book" to book.toRouteMap(),
    ))
}

/**
 * 应用总金额输入。
 * 用途：清洗金额；凭证待发送且未记录时同步凭证金额与发送标记。
 */
private fun dailyCreateSaleFormOnMoneyInput(
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    billState: MutableState<CostRefundDailyBillDetail>,
    onBillChange: (CostRefundDailyBillDetail) -> Unit,
    onDirty: () -> Unit,
    input: String
) {
    // Input is dropped silently when the form is not editable; the keypad opener already showed
    // the reason.
    if (!canEditForm(canModify, overviewAuth, isAppring, billState)) return
    val clean = input.sanitizeMoney(limit = 11)
    // The voucher amount follows the total only while the voucher is marked for sending and not
    // yet recorded. Clearing the total to "" also turns send off.
    val nextVoucher = if (billState.value.voucher.send && billState.value.voucher.vid == 0L) {
        billState.value.voucher.copy(send = clean.isNotBlank(), money = clean)
    } else {
        billState.value.voucher
    }
    emit(onBillChange, onDirty, billState, billState.value.copy(money = clean, voucher = nextVoucher))
    // The warning checks the raw input: "1.234" is stored as "1.23", and the toast explains the
    // cut.
    if (input.hasTooManyDecimals()) Uni.showToast("最多精确到小数点后2位数")
}

/**
 * Checks edit rights first, showing the reason, then approved steps. Only after both pass are
 * focus and the system keyboard dismissed and the keypad opened with the current amount. At the
 * form's call sites, totalKeyboardOpen is autoFocusAmountDone and voucherKeyboardOpen is
 * voucherAmountCursorVisible. Opening here therefore ends auto focus and hides the voucher cursor.
 */
internal fun dailyCreateSaleFormOpenTotalAmountKeyboard(approvalSteps: List<Map<String, Any?>>, manager: FocusManager, controller: KeyboardCustomController, canModify: Boolean, overviewAuth: Boolean, isAppring: Boolean, billState: MutableState<CostRefundDailyBillDetail>, totalKeyboardOpen: MutableState<Boolean>, voucherKeyboardOpen: MutableState<Boolean>, onBillChange: (CostRefundDailyBillDetail) -> Unit, onDirty: () -> Unit, totalVisible: MutableState<Boolean>) {
    if (!canEditForm(canModify, overviewAuth, isAppring, billState)) {
        showCannotEditToast(overviewAuth, canModify, isAppring, billState)
        return
    }
    if (approvalSteps.hasApprovedStep()) {
        Uni.showToast("该账单已报销，无法修改总金额")
        return
    }
    manager.clearFocus()
    Uni.hideKeyboard()
    totalKeyboardOpen.value = true
    voucherKeyboardOpen.value = false
    // The keypad's show-or-hide callback keeps totalVisible in step, and that flag draws the
    // amount row's cursor.
    controller.open(
        saleAmountKeyboardOptions(
            value = billState.value.money,
            isRefund = billState.value.isRefund(),
            onInput = { input ->
                dailyCreateSaleFormOnMoneyInput(canModify, overviewAuth, isAppring, billState, onBillChange, onDirty, input)
            },
            onVisibleChange = { visible -> totalVisible.value = visible }
        )
    )
}

/**
 * Changes only the voucher's own money, not the bill total. A recorded voucher is refused with a
 * toast.
 */
private fun dailyCreateSaleFormOnVoucherMoneyInput(
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    billState: MutableState<CostRefundDailyBillDetail>,
    onBillChange: (CostRefundDailyBillDetail) -> Unit,
    onDirty: () -> Unit,
    input: String
) {
    if (!canEditForm(canModify, overviewAuth, isAppring, billState)) return
    if (billState.value.voucher.vid > 0L) {
        Uni.showToast("该凭证已被记录，无法修改")
        return
    }
    val clean = input.sanitizeMoney(limit = 11)
    emit(onBillChange, onDirty, billState, billState.value.copy(
        voucher = billState.value.voucher.copy(
            money = clean,
        )
    ))
    if (input.hasTooManyDecimals()) Uni.showToast("最多精确到小数点后2位数")
}

/**
 * Checks edit rights and whether the voucher is recorded, then opens the voucher keypad.
 * totalKeyboardOpen is written false before opening; the form passes amountCursorVisible there.
 */
internal fun dailyCreateSaleFormOpenVoucherAmountKeyboard(manager: FocusManager, controller: KeyboardCustomController, canModify: Boolean, overviewAuth: Boolean, isAppring: Boolean, billState: MutableState<CostRefundDailyBillDetail>, totalKeyboardOpen: MutableState<Boolean>, onBillChange: (CostRefundDailyBillDetail) -> Unit,
    onDirty: () -> Unit, voucherKeyboardOpen: MutableState<Boolean>) {
    if (!canEditForm(canModify, overviewAuth, isAppring, billState)) {
        showCannotEditToast(overviewAuth, canModify, isAppring, billState)
        return
    }
    if (billState.value.voucher.vid > 0L) {
        Uni.showToast("该凭证已被记录，无法修改")
        return
    }
    manager.clearFocus()
    Uni.hideKeyboard()
    totalKeyboardOpen.value = false
    controller.open(
        saleVoucherAmountKeyboardOptions(
            value = billState.value.voucher.money,
            onInput = { input ->
                dailyCreateSaleFormOnVoucherMoneyInput(canModify, overviewAuth, isAppring, billState, onBillChange, onDirty, input)
            },
            onVisibleChange = { visible -> voucherKeyboardOpen.value = visible }
        )
    )
}

/**
 * Guarded, then asks the coordinator to restart the upload with this uploadId under the form's
 * queue key ctx.
 */
internal fun dailyCreateSaleFormRetryDailySaleImage(
    ctx: String,
    manager: FocusManager,
    controller: KeyboardCustomController,
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    billState: MutableState<CostRefundDailyBillDetail>,
    file: DailyPendingImage
) {
    if (!guardEdit(manager, controller, canModify, overviewAuth, isAppring, billState)) return
    ReliableImageUploadCoordinator.retry(ctx, file.uploadId)
}

internal fun dailyCreateSaleFormChooseImages(images: List<DailyPendingImage>, manager: FocusManager, controller: KeyboardCustomController, canModify: Boolean, overviewAuth: Boolean, isAppring: Boolean, billState: MutableState<CostRefundDailyBillDetail>, ctx: String) {
    if (!guardEdit(manager, controller, canModify, overviewAuth, isAppring, billState)) return
    // 剩余可选数量 = 10 - 已上传 - 待上传
    val count = 10 - billState.value.imgList.size - images.size
    // For example, 6 stored and 2 pending images leave 2, so the chooser is asked for 2. At 0 or
    // below, a toast is shown and the chooser does not open.
    if (count <= 0) {
        Uni.showToast("最多上传10张图片")
        return
    }
    Uni.chooseImage(count) { paths ->
        if (paths.isNotEmpty()) {
            // paths.take(count) keeps the cap even if the chooser returns more paths than were
            // asked for.
            ReliableImageUploadCoordinator.enqueue(ctx, paths.take(count))
        }
    }
}

// Tells the user why the total amount cannot be edited.
private fun totalEditGuard(
    hasAdvance: Boolean,
    hasDeposit: Boolean,
    canBase: Boolean,
    hasSale: Boolean,
    state: MutableState<CostRefundDailyBillDetail>
) {
    if (!hasAdvance) {
        showCannotEditToast(hasDeposit, canBase, hasSale, state)
    } else {
        Uni.showToast("该账单已报销，无法修改总金额")
    }
}

/**
 * Removes the image at index i through emit; an index outside the list leaves the list unchanged.
 */
private fun removeImageAt(
    state: MutableState<CostRefundDailyBillDetail>,
    setVirtual: (CostRefundDailyBillDetail) -> Unit,
    emitVirtual: () -> Unit,
    i: Int
) {
    emit(setVirtual, emitVirtual, state, currentBill(state).copy(
        imgList = currentBill(state).imgList.filterIndexed { idx, _ -> idx != i }
    ))
}

/**
 * Opens the preview page at index i over the bill's image list, with deletion turned off and no
 * callback.
 */
internal fun previewImages(
    sendPage: (String, Map<String, Any?>) -> Unit,
    state: MutableState<CostRefundDailyBillDetail>,
    i: Int
) {
    sendPage(
        "pages/common/image_preview/image_preview",
        mapOf(
            "data" to mapOf(
                "urls" to currentBill(state).imgList,
                "index" to i,
                "callbackId" to "",
                "delAuth" to false,
                "showDelete" to false
            )
        )
    )
}

/**
 * Picker results are normalized first. An unreadable date is ignored and the bill keeps its date.
 */
internal fun onDatePicked(
    scope: CoroutineScope,
    book: SaleDailyCreateBook,
    state: MutableState<CostRefundDailyBillDetail>,
    setVirtual: (CostRefundDailyBillDetail) -> Unit,
    emitVirtual: () -> Unit,
    result: DatePickerSingleResult
) {
    val formatted = normalizeDateText(result.date).takeIf { it.isNotBlank() } ?: return
    applyPickedDate(scope, book, state, setVirtual, emitVirtual, formatted)
}

private fun dismissDatePicker(state: MutableState<Boolean>) {
    write(state, false)
}

// Sale entry of the daily create page; passes its arguments straight to the sale form.
@Composable
fun Sale(
    bill: CostRefundDailyBillDetail = CostRefundDailyBillDetail(saleStatus = "收入"),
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
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onBillChange: (CostRefundDailyBillDetail) -> Unit = {},
    onDirty: () -> Unit = {},
) {
    // amountKeyboardController is not passed, so through this entry the form always uses and draws
    // its own keypad.
    DailyCreateSaleForm(
        bill = bill,
        isCreate = isCreate,
        book = book,
        isAppring = isAppring,
        isApprer = isApprer,
        approvalRecords = approvalRecords,
        flowRecords = flowRecords,
        flows = flows,
        payTypes = payTypes,
        showBalance = showBalance,
        bindItems = bindItems,
        subjects = subjects,
        bookset = bookset,
        refundBill = refundBill,
        canModify = canModify,
        overviewAuth = overviewAuth,
        autoFocusAmount = autoFocusAmount,
        onAutoFocusAmountConsumed = onAutoFocusAmountConsumed,
        restoreAmountFocus = restoreAmountFocus,
        onRestoreAmountFocusRequested = onRestoreAmountFocusRequested,
        onRestoreAmountFocusConsumed = onRestoreAmountFocusConsumed,
        modifier = modifier,
        onNavigate = onNavigate,
        onBillChange = onBillChange,
        onDirty = onDirty,
    )
}

/**
 * The whole row is tappable whatever showArrow says. A blank value shows "请选择" in gray, and
 * without the arrow a 15 dp spacer keeps the value off the edge.
 */
@Composable
internal fun SaleTopRow(title: String, value: String, valueColorRes: Int, showArrow: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            modifier = Modifier.width(113.dp).padding(start = 15.dp),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.weight(1f))
        // The value is capped at 200 dp, cut with an ellipsis, and pushed to the right by the
        // weighted spacer.
        Text(
            text = value.ifBlank { "请选择" },
            modifier = Modifier.widthIn(max = 200.dp),
            color = colorResource(if (value.isBlank()) R.color.color_8B8B8B else valueColorRes),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (showArrow) {
            Icon(
                symbol = "\ueac3",
                iconSize = 12f,
                iconColor = colorResource(R.color.color_000000),
                modifier = Modifier.padding(start = 8.dp, end = 12.dp)
            )
        } else {
            Spacer(modifier = Modifier.width(15.dp))
        }
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

// A tappable row with a title, an editable value with a blinking cursor, and a unit label.
@Composable
internal fun SaleMoneyRow(
    title: String,
    value: String,
    valueColorRes: Int,
    enabled: Boolean,
    showCursor: Boolean,
    onEditClick: () -> Unit,
    onDisabledClick: () -> Unit,
) {
    // One click handler for both states, chosen by enabled at tap time.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { if (enabled) onEditClick() else onDisabledClick() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier
                .width(113.dp)
                .padding(start = 15.dp),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier
                .width(150.dp)
                .padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = value.ifBlank { "请输入" },
                modifier = Modifier.weight(1f),
                color = colorResource(if (value.isBlank()) R.color.color_8B8B8B else valueColorRes),
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The cursor slot always takes 2 dp and is hidden through alpha, so the amount text
            // does not shift when the cursor appears. It shows only when enabled and showCursor
            // are both true.
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .height(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                GifResourceImage(
                    resId = R.drawable.cursor,
                    modifier = Modifier
                        .width(2.dp)
                        .height(16.dp)
                        .alpha(if (enabled && showCursor) 1f else 0f),
                )
            }
            // The unit keeps valueColorRes even while the placeholder is gray.
            Text(
                text = "元",
                modifier = Modifier.padding(start = 3.dp, end = 15.dp),
                color = colorResource(valueColorRes),
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC),
    )
}

// Detail panel for a sale record, with its person/date, account, approval and voucher sections.
@Composable
internal fun SaleDetailPanel(
    bill: CostRefundDailyBillDetail,
    payTypes: List<CostRefundDailyPayAccountItem>,
    showBalance: Boolean,
    canEdit: Boolean,
    isAppring: Boolean,
    isApprer: Boolean,
    showApprovalButton: Boolean,
    showMask: Boolean,
    approvedRecord: CostRefundApprovalRecordItem?,
    booksetName: String,
    onBookkeeperClick: () -> Unit,
    onDateClick: () -> Unit,
    onPayTypeClick: () -> Unit,
    onVoucherFilesClick: () -> Unit,
    onApprovalToggle: () -> Unit,
    onApprovalRemarksChange: (String) -> Unit,
    onApprovalReplyChange: (String) -> Unit,
    onVoucherToggle: () -> Unit,
    onVoucherSubjectClick: (Boolean) -> Unit,
    showVoucherCursor: Boolean,
    onVoucherMoneyEditClick: () -> Unit,
    onBlockedClick: () -> Unit,
) {
    // End alignment combined with a 0.9-width box leaves the panel indented on the left.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.End,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .padding(top = 7.5.dp)
                .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp)),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
            ) {
                // The dashed border and the stamp image below mark a pending approval. The
                // decision and voucher areas sit outside this box and are not framed.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
                        .then(if (showMask) Modifier.dailyDashedApprovalBorder() else Modifier),
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // When the form is locked, both taps go to onBlockedClick instead of the
                        // selectors.
                        SalePersonDateRow(
                            detail = bill,
                            onBookkeeperClick = if (canEdit) onBookkeeperClick else onBlockedClick,
                            onDateClick = if (canEdit) onDateClick else onBlockedClick,
                        )
                        SaleAccountRow(
                            detail = bill,
                            payTypes = payTypes,
                            showBalance = showBalance,
                            onClick = if (canEdit) onPayTypeClick else onBlockedClick,
                        )
                        // The files row keeps onVoucherFilesClick even when the form is locked;
                        // openVoucherFiles then opens the page read-only.
                        SalePanelRow(
                            title = "发票或凭证文件",
                            onClick = onVoucherFilesClick,
                        ) {
                            SaleVoucherContent(bill)
                        }
                        // Refund bills get no approval switch. The switch shows on while the
                        // status is "待审批" and names the chosen flow.
                        if (showApprovalButton) {
                            SaleToggleRow(
                                iconRes = R.drawable.approval_icon,
                                title = "申请报销",
                                checked = bill.approval.status == "待审批",
                                flowName = bill.approval.flowName,
                                onClick = if (canEdit) onApprovalToggle else onBlockedClick,
                            )
                        }
                        SaleApprovalApplicantArea(
                            detail = bill,
                            canEdit = canEdit,
                            isAppring = isAppring,
                            isApprer = isApprer,
                            onApprovalRemarksChange = onApprovalRemarksChange,
                            onBlockedClick = onBlockedClick,
                        )
                    }
                    if (showMask) {
                        // The stamp switches to approval2 when the approval is marked recheck.
                        Image(
                            painter = painterResource(if (bill.approval.recheck) R.drawable.approval2 else R.drawable.approval),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = 60.dp)
                                .size(80.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                SaleApprovalDecisionArea(
                    detail = bill,
                    canEdit = canEdit,
                    isApprover = isApprer,
                    approvalRecord = approvedRecord,
                    onApprovalReplyChange = onApprovalReplyChange,
                    onBlockedClick = onBlockedClick,
                )
                // The voucher section appears only once a total amount exists.
                if (bill.money.isNotBlank()) {
                    SaleVoucherSection(
                        detail = bill,
                        canEdit = canEdit,
                        booksetName = booksetName,
                        onVoucherToggle = onVoucherToggle,
                        onVoucherSubjectClick = onVoucherSubjectClick,
                        showVoucherCursor = showVoucherCursor,
                        onVoucherMoneyEditClick = onVoucherMoneyEditClick,
                        onBlockedClick = onBlockedClick,
                    )
                }
            }
            // The approved seal shows only when a record is approved and no pending mask is drawn.
            // It sits at the top center over the panel.
            if (approvedRecord != null && !showMask) {
                Image(
                    painter = painterResource(R.drawable.baoxiao_seal),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 60.dp)
                        .size(75.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

// Voucher cell: shows the attachment count, or an upload prompt when there are no files.
@Composable
fun RowScope.SaleVoucherContent(detail: CostRefundDailyBillDetail) {
    // Shows "上传文件" when there are no files, otherwise the count; 3 files gives "3个文件".
    val text = if (detail.voucher.files.isEmpty()) "上传文件" else "${detail.voucher.files.size}个文件"
    Text(
        fontSize = displayService.getFontSize(15f).sp,
        modifier = Modifier.weight(1f),
        text = text,
        color = colorResource(id = R.color.color_000000),
        textAlign = TextAlign.End,
        fontWeight = FontWeight.Bold,
    )
    Icon(
        symbol = "\ueac3",
        iconSize = 10f,
        iconColor = colorResource(id = R.color.color_000000),
        modifier = Modifier.padding(start = 8.dp, end = 15.dp)
    )
}

private fun salePersonDateRowFlagA(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSalePersonDateRowFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun salePersonDateRowFlagB(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSalePersonDateRowFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Raises the flag before forwarding the click
private fun salePersonDateRowClickA(function: () -> Unit,state:MutableState<Boolean>) {
    setSalePersonDateRowFlagA(state,true)
    function()
}

private fun salePersonDateRowClickB(function: () -> Unit,state:MutableState<Boolean>) {
    setSalePersonDateRowFlagB(state,true)
    function()
}

/**
 * The title defaults to the way the money goes: "收入账户" for an income, "支出账户" for an expense, turned round for a
 * refund.
 */
@Composable
private fun SaleAccountRow(
    detail: CostRefundDailyBillDetail,
    payTypes: List<CostRefundDailyPayAccountItem>,
    showBalance: Boolean,
    onClick:()->Unit,
    title: String = (if (detail.isRefund() == (detail.saleStatus == "收入")) "支出" else "收入") + "账户",
) {
    SalePanelRow(
        title = title,
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) {
            // A blank pay type is shown as "其他". weight(1f, false) lets the name shrink and end in
            // an ellipsis only when space runs out, so the balance and the arrow stay visible.
            Text(
                text = if (detail.payType.isBlank()) "其他" else detail.payType,
                modifier = Modifier.weight(1f,false),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines=1
            )
            // Blank when balances are hidden; otherwise a balance line built by balanceText.
            val subText = detail.balanceText(payTypes, showBalance)
            if (subText.isNotBlank()) {
                Text(
                    text = subText,
                    modifier = Modifier.padding(start = 4.dp),
                    color = colorResource(R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(13f).sp,
                )
            }

            Icon(
                "\ueac3",
                10f,
                colorResource(R.color.color_000000),
                modifier = Modifier.padding(start = 8.dp,end=15.dp),
            )
        }
    }
}

/**
 * Shared row of the gray panel. When leading is given it replaces the plain title. content is laid
 * out in RowScope so it can use weight, and the white divider reads as a gap between rows.
 */
@Composable
private fun SalePanelRow(
    title: String,
    onClick:()->Unit,
    divider: Boolean = true,
    titleStartPadding: Dp = 15.dp,
    leading: (@Composable () -> Unit)? = null,
    height: Dp = 34.dp,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clickable{onClick()},
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (leading != null) {
            leading()
        }else{
            Text(
                text = title,
                modifier = Modifier.padding(start = titleStartPadding),
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
        }
        content()
    }
    if (divider) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_FFFFFF),
        )
    }
}

/**
 * Draws a switch row: icon and title on the left, the flow name in parentheses when given, and a
 * toggle image chosen by checked. The whole row is one tap target.
 */
@Composable
private fun SaleToggleRow(iconRes: Int, title: String, checked: Boolean, flowName: String = "", onClick: () -> Unit) {
    SalePanelRow("", onClick, false, leading = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(iconRes), null, modifier = Modifier.padding(start = 15.dp).size(15.dp), contentScale = ContentScale.Fit)
            Text(title, Modifier.padding(start = 10.dp), color = colorResource(R.color.color_606060), fontSize = getDisplayService().getFontSize(14f).sp)
        }
    }) {
        if (flowName.isNotBlank()) {
            Text(
                "(${flowName.trim()})",
                Modifier.weight(1f).padding(horizontal = 5.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = colorResource(R.color.color_C4C4C4),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
        } else {
            Spacer(Modifier.weight(1f))
        }
        Image(painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1), null, modifier = Modifier.padding(end = 15.dp).size(38.dp, 23.dp), contentScale = ContentScale.Fit)
    }
}

/**
 * Draws only for a pending approval. A non-approver gets an editable remarks box limited to 500
 * characters, unless the page is in approval mode; there the remarks are read-only, with "无" when
 * empty. An approver sees them read-only, with a prefix.
 */
@Composable
private fun SaleApprovalApplicantArea(detail: CostRefundDailyBillDetail, canEdit: Boolean, isAppring: Boolean, isApprer: Boolean, onApprovalRemarksChange: (String) -> Unit, onBlockedClick: () -> Unit) {
    if (detail.approval.status == "待审批" && !isApprer) {
        if (!isAppring) {
            SaleEditableBox(detail.approval.remarks, "申请人备注", canEdit, 500, onApprovalRemarksChange, onBlockedClick, Modifier.padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 5.dp))
        } else {
            SaleReadonlyBox(detail.approval.remarks.ifBlank { "无" })
        }
    }
    if (detail.approval.status == "待审批" && isApprer) {
        SaleReadonlyBox("申请人备注：" + detail.approval.remarks.ifBlank { "无" })
    }
}

// Draws the approval decision area: an editable reply box while an approval is pending
// for the approver, and the read-only remarks, approver portrait and name and reply of
// the approval record.
@Composable
private fun SaleApprovalDecisionArea(
    detail: CostRefundDailyBillDetail,
    canEdit: Boolean,
    isApprover: Boolean,
    approvalRecord: CostRefundApprovalRecordItem?,
    onApprovalReplyChange: (String) -> Unit,
    onBlockedClick: () -> Unit
) {
    if (detail.approval.status == "待审批" && isApprover) {
        // Inside this branch isApprover is true, so the reply box is enabled whatever canEdit
        // says. Replies are cut to 1000 characters.
        SaleEditableBox(detail.approval.reply, "审批人备注", canEdit || isApprover, 1000, onApprovalReplyChange, onBlockedClick, Modifier.padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 5.dp))
    }
    if (approvalRecord != null) {
        // Remarks and reply here come from the approved record, not from the bill's live approval.
        SaleReadonlyBox("申请人备注：${approvalRecord.remarks.ifBlank { "无" }}")
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 5.dp, bottom = 5.dp)) {
            Text("审批人 ${approvalRecord.handleTime}", fontSize = displayService.getFontSize(12f).sp, color = colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(start = 15.dp, end = 5.dp))
            Spacer(Modifier.weight(1f))
            // The portrait is drawn only when it has a url; the name is always shown.
            if (approvalRecord.approver.portrait.isNotBlank()) {
                AsyncImage(model = approvalRecord.approver.portrait, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.padding(end = 4.dp).size(23.dp).clip(CircleShape).border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape))
            }
            Text(approvalRecord.approver.name, fontSize = displayService.getFontSize(13f).sp, color = colorResource(R.color.color_606060), modifier = Modifier.padding(end = 15.dp))
        }
        SaleReadonlyBox("审批人备注：${approvalRecord.reply.ifBlank { "无" }}")
    }
}

/**
 * Shows the send switch. Only while sending, it also shows the debit and credit rows, the voucher
 * amount, a note and a status line. Taps on a locked form go to onBlockedClick.
 */
@Composable
private fun SaleVoucherSection(
    detail: CostRefundDailyBillDetail,
    canEdit: Boolean,
    booksetName: String,
    onVoucherToggle: () -> Unit,
    onVoucherSubjectClick: (Boolean) -> Unit,
    showVoucherCursor: Boolean,
    onVoucherMoneyEditClick: () -> Unit,
    onBlockedClick: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_FFFFFF))
        SaleToggleRow(
            R.drawable.bookset_link,
            "发送到账套（会计专用）",
            detail.voucher.send,
            onClick = if (canEdit) onVoucherToggle else onBlockedClick
        )
        if (detail.voucher.send) {
            val fontSize = displayService.getFontSize(10f).sp
            val noteStyle = TextStyle(
                fontSize = fontSize,
                lineHeight = displayService.getFontSize(12f).sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
            val statusStyle = noteStyle.copy(lineHeight = fontSize)
            // remember is keyed on the callback, so a new callback instance also gives new row
            // lambdas.
            val jieClick = if (canEdit) remember(onVoucherSubjectClick) { { onVoucherSubjectClick(true) } } else onBlockedClick
            val daiClick = if (canEdit) remember(onVoucherSubjectClick) { { onVoucherSubjectClick(false) } } else onBlockedClick
            HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_FFFFFF))
            SaleSubjectRow("借方科目", detail.voucher.jieName, jieClick)
            SaleSubjectRow("贷方科目", detail.voucher.daiName, daiClick)
            // The voucher amount can be edited only while the form is editable and the voucher is
            // not recorded.
            val voucherMoneyEditable = canEdit && detail.voucher.vid == 0L
            // Recorded vouchers can no longer be changed, so the money row only shows a hint
            val voucherMoneyBlocked = if (canEdit) {
                // An editable form with a recorded voucher gets this fixed toast instead of the
                // keypad.
                remember { { Uni.showToast("该凭证已被记录，无法修改") } }
            } else {
                onBlockedClick
            }
            SaleVoucherMoneyRow(
                detail.voucher.money,
                voucherMoneyEditable,
                showVoucherCursor,
                onVoucherMoneyEditClick,
                voucherMoneyBlocked
            )
            Text(
                text = "注：以上信息仅发送到账套 “待记凭证”中，会计需在“待记凭证”中做进一步处理。",
                modifier = Modifier.fillMaxWidth().padding(start = 40.dp, top = 5.dp, end = 15.dp),
                color = colorResource(R.color.color_C40000),
                textAlign = TextAlign.Start,
                style = noteStyle
            )
            // The status line is built from the voucher and falls back to the linked bookset name;
            // see voucherStatusText.
            val statusText = detail.voucherStatusText(booksetName)
            if (statusText.isNotBlank()) {
                Text(
                    text = statusText,
                    modifier = Modifier.fillMaxWidth().padding(start = 40.dp, top = 4.dp, end = 15.dp, bottom = 5.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    textAlign = TextAlign.Start,
                    style = statusStyle
                )
            }
        }
    }
}

@Composable
private fun SaleSubjectRow(title: String, value: String, onClick: () -> Unit) {
    // Taller than the default panel row. The value is capped at 180 dp, and the "请选择" placeholder
    // is gray.
    SalePanelRow(title = title, onClick = onClick, height = 40.dp) {
        Spacer(Modifier.weight(1f))
        Text(
            text = value.ifBlank { "请选择" },
            modifier = Modifier.widthIn(max = 180.dp),
            color = colorResource(if (value.isBlank()) R.color.color_8B8B8B else R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            symbol = "\ueac3",
            iconSize = 10f,
            iconColor = colorResource(R.color.color_000000),
            modifier = Modifier.padding(start = 8.dp, end = 15.dp)
        )
    }
}

@Composable
private fun SaleVoucherMoneyRow(
    value: String,
    enabled: Boolean,
    showCursor: Boolean,
    onEditClick: () -> Unit,
    onBlockedClick: () -> Unit
) {
    // A tap opens the keypad when enabled and the blocked handler otherwise. The border is 1 dp
    // when enabled and 0.5 dp when not.
    SalePanelRow("凭证金额", if (enabled) onEditClick else onBlockedClick, height = 40.dp) {
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier
                .width(130.dp)
                .height(32.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .border(
                    width = if (enabled) 1.dp else 0.5.dp,
                    color = colorResource(if (enabled) R.color.color_F0F0F0 else R.color.color_DCDCDC)
                )
                .padding(horizontal = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End
        ) {
            Text(
                text = value.ifBlank { "请输入" },
                modifier = Modifier.weight(1f),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(if (value.isBlank()) R.color.color_8B8B8B else R.color.color_C40000),
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Same 2 dp cursor slot as the total row, so the text keeps its place when the cursor
            // turns on or off.
            Box(
                modifier = Modifier
                    .padding(start = 1.dp)
                    .width(2.dp)
                    .height(16.dp),
                contentAlignment = Alignment.Center
            ) {
                GifResourceImage(
                    resId = R.drawable.cursor,
                    modifier = Modifier
                        .width(2.dp)
                        .height(16.dp)
                        .alpha(if (enabled && showCursor) 1f else 0f)
                )
            }
        }
        Text(
            modifier = Modifier.padding(start = 6.dp, end = 15.dp),
            text = "元",
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            color = colorResource(R.color.color_000000)
        )
    }
}

@Composable
private fun SaleReadonlyBox(text: String) {
    // Read-only white box for remarks and replies; the text wraps freely.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 3.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            text = text,
            fontSize = displayService.getFontSize(13f).sp,
            color = colorResource(R.color.color_333333),
            lineHeight = displayService.getFontSize(15f).sp
        )
    }
}

@Composable
private fun SaleEditableBox(
    value: String,
    placeholder: String,
    enabled: Boolean,
    maxLength: Int,
    onValueChange: (String) -> Unit,
    onBlockedClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once per composition. canFocus follows it, so focus stays off during the form's
    // start-up delay.
    val systemInputFocusEnabled = LocalSaleSystemInputFocusEnabled.current
    val textStyle = TextStyle(
        color = colorResource(id = cn.valrorio.book.R.color.color_333333),
        fontSize = displayService.getFontSize(13f).sp,
        lineHeight = displayService.getFontSize(15f).sp
    )
    // Clicks are only handled while the field is disabled.
    val sharedModifier = modifier
        .fillMaxWidth()
        .heightIn(min = 50.dp)
        .focusProperties { canFocus = systemInputFocusEnabled }
        .clickable(enabled = enabled.not(), onClick = { onBlockedClick() })

    // Input is cut to maxLength before it reaches the caller, and the shown text comes back from
    // the caller's state. A 520-character paste into a 500 box keeps the first 500.
    BasicTextField(
        value = value,
        onValueChange = { next -> onValueChange(next.take(maxLength)) },
        modifier = sharedModifier,
        enabled = enabled,
        textStyle = textStyle,
        decorationBox = { innerTextField ->
           Box(
              modifier = Modifier
                  .fillMaxWidth()
                  .heightIn(min = 50.dp)
                  .background(
                      color = colorResource(id = cn.valrorio.book.R.color.color_FFFFFF),
                      shape = RoundedCornerShape(4.dp)
                  )
                  .padding(10.dp),
              contentAlignment = Alignment.TopStart
           ) {
               // The placeholder is drawn under the field while the value is blank and disappears
               // as soon as text arrives.
               if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = colorResource(id = cn.valrorio.book.R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(13f).sp,
                        lineHeight = displayService.getFontSize(15f).sp
                    )
                }
                innerTextField()
            }
       }
    )
}

@Composable
internal fun SaleRemarksEditor(
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    onBlockedClick: () -> Unit
) {
    // Same focus rule as SaleEditableBox.
    val systemInputEnabled = LocalSaleSystemInputFocusEnabled.current
    // The wrapping column reacts to taps only while the editor is disabled, and then shows the
    // blocked reason.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 10.dp, end = 15.dp)
            .clickable(enabled = !enabled) { onBlockedClick() }
    ) {
        // Remarks are cut to 500 characters before they reach emit.
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(500)) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .focusProperties { canFocus = systemInputEnabled },
            enabled = enabled,
            textStyle = TextStyle(color = colorResource(R.color.color_333333), fontSize = getDisplayService().getFontSize(14f).sp),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
                        .padding(8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    if (value.isBlank()) Text(text = "备注信息", color = colorResource(R.color.color_8B8B8B), fontSize = getDisplayService().getFontSize(14f).sp)
                    innerTextField()
                }
            }
        )
    }
}

// Content of the image grid: lays out the thumbnails in rows of five, with an add tile
// and delete controls when editable.
@Composable
    fun BoxWithConstraintsScope.imageGridContent(
        editable: Boolean,
        images: List<String>,
        onUploadClick: () -> Unit,
        onImageClick: (Int) -> Unit,
        onDeleteClick: (Int) -> Unit,
    ) {
        val spacing = 8.dp
        val gridSize = maxWidth
        // Five tiles and four gaps fill the width. With maxWidth 340 dp, each tile is (340 − 32) /
        // 5 = 61.6 dp.
        val itemSize = (gridSize - spacing * 4f) / 5f
        // The add tile appears only while editable and below ten images.
        val showUpload = editable && images.size < 10
        val itemCount = images.size + (if (showUpload) 1 else 0)
        // Ceiling of itemCount / 5: 7 images plus the add tile give 8 items and 2 rows.
        val rowCount = itemCount.div(5).plus(if (itemCount % 5 != 0) 1 else 0)
        Column(modifier = Modifier.fillMaxWidth()) {
            repeat(rowCount) { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = if (row == 0) 0.dp else spacing),
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cells past the last item emit nothing, so a short last row is simply
                    // left-aligned.
                    repeat(5) { col ->
                        val index = row * 5 + col
                        if (index < images.size) {
                            Box(
                                modifier = Modifier.size(itemSize),
                                contentAlignment = Alignment.TopEnd,
                            ) {
                                ImageThumb(
                                    images[index],
                                    modifier = Modifier.clickable {
                                        onImageClick(index)
                                    },
                                    imageWidth = itemSize,
                                    imageHeight = itemSize,
                                )
                                // The delete badge sits at the top end of the tile and reports the
                                // tile's index to onDeleteClick.
                                if (editable) {
                                    Image(
                                        painterResource(R.drawable.delete_red),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(17.5.dp)
                                            .clickable { onDeleteClick(index) },
                                        contentScale = ContentScale.Fit,
                                    )
                                }
                            }
                        } else if (index == images.size && showUpload) {
                            // The add tile takes the position right after the last image.
                            Image(
                                painterResource(R.drawable.upload_img),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(itemSize)
                                    .clickable(
                                        enabled = editable,
                                        onClick = onUploadClick,
                                    ),
                                contentScale = ContentScale.Fit,
                            )
                        }
                    }
                }
            }
        }
    }

@Composable
internal fun SaleFooterInfo(isCreate: Boolean, bill: CostRefundDailyBillDetail) {
    val fontSizePx = getDisplayService().getFontSize(13f)
    val grayColor = colorResource(cn.valrorio.book.R.color.color_A9A9A9)
    val separatorColor = colorResource(cn.valrorio.book.R.color.color_DCDCDC)
    val textStyle = TextStyle(fontSize = fontSizePx.sp, lineHeight = fontSizePx.sp, platformStyle = PlatformTextStyle(includeFontPadding = false))
    // The creation line appears only for an existing bill with a creation date; owner and date
    // follow a gray "｜".
    if (!isCreate && bill.createDate.isNotBlank()) {
        Text(
            text = buildAnnotatedString {
                append("创建日期")
                withStyle(SpanStyle(color = separatorColor)) { append("｜") }
                append("${bill.owner} ${bill.createDate}")
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp, end = 15.dp),
            color = grayColor,
            textAlign = TextAlign.End,
            style = textStyle
        )
    }
    val updated = bill.updated
    // The last-change line is hidden when it has no date or only repeats the creation, with the
    // same person and the same date.
    if (!isCreate && updated != null && updated.date.isNotBlank() && (updated.name != bill.owner || updated.date != bill.createDate)) {
        Text(
            text = buildAnnotatedString {
                append("最后修改")
                withStyle(SpanStyle(color = separatorColor)) { append("｜") }
                append("${updated.name} ${updated.date}")
            },
            modifier = Modifier.fillMaxWidth().padding(top = 5.dp, end = 15.dp),
            color = grayColor,
            textAlign = TextAlign.End,
            style = textStyle
        )
    }
}

/**
 * Fills defaults and leaves the other fields alone. A blank status becomes "收入" and money is
 * sanitized to 11 characters. A blank pay type becomes "其他", a blank date becomes today, and a
 * blank approval status becomes "未申请". Applying it twice gives the same bill, so emit and
 * toSaleBill can both call it.
 */
internal fun CostRefundDailyBillDetail.ensureSaleDefaults(): CostRefundDailyBillDetail {
    return copy(
        saleStatus = saleStatus.ifBlank { "收入" },
        money = money.sanitizeMoney(11),
        payType = payType.ifBlank { "其他" },
        date = date.ifBlank { nowDate() },
        approval = approval.copy(status = approval.status.ifBlank { "未申请" }),
        voucher = voucher.copy(files = voucher.files)
    )
}

/**
 * Any positive refund value marks the bill as a refund.
 */
internal fun CostRefundDailyBillDetail.isRefund(): Boolean = refund > 0

/**
 * Refund bills draw their fields in gray and other bills in red; the keypad title and colour
 * follow the same flag.
 */
internal fun CostRefundDailyBillDetail.fieldColorRes(): Int {
    return if (isRefund()) cn.valrorio.book.R.color.color_606060 else cn.valrorio.book.R.color.color_C40000
}

/**
 * Prefers the name inside bookkeeperInfo, then the plain bookkeeper field, both trimmed. Shows
 * "请选择" when both are blank.
 */
internal fun CostRefundDailyBillDetail.bookkeeperName(): String {
    return bookkeeperInfo.name.trim().ifBlank { bookkeeper.trim().ifBlank { "请选择" } }
}

internal fun CostRefundDailyBillDetail.hasBookkeeperName(): Boolean {
    return bookkeeperInfo.name.isNotBlank() || bookkeeper.isNotBlank()
}

/**
 * Looks up a positive payTypeId by id first, then the trimmed pay type name, with a blank name
 * read as "其他". An empty account list or no match gives "余额 0元", and a matched balance "1234.5"
 * gives "余额 1,234.5元".
 */
private fun CostRefundDailyBillDetail.balanceText(payTypes: List<CostRefundDailyPayAccountItem>, showBalance: Boolean): String {
    if (!showBalance) return ""
    if (payTypes.isEmpty()) return "余额 0元"
    val matchedById = payTypeId.takeIf { it > 0L }?.let { id -> payTypes.firstOrNull { it.id == id } }
    if (matchedById != null) return "余额 ${formatAmount(matchedById.balance)}元"
    val payTypeName = payType.trim().ifBlank { "其他" }
    val matchedByName = payTypes.firstOrNull { it.itemName.trim() == payTypeName }
    return if (matchedByName != null) "余额 ${formatAmount(matchedByName.balance)}元" else "余额 0元"
}

/**
 * The bookset name falls back to the given default when the voucher's own is blank. A recorded
 * voucher reads "已发送并已记凭证", and a first send drops the date. For example, vid 0, first false,
 * bookset "A" and date d give "已发送到待记凭证：A d".
 */
private fun CostRefundDailyBillDetail.voucherStatusText(defaultVoucherBookName: String): String {
    val bookName = voucher.bookset.trim().ifBlank { defaultVoucherBookName }
    val status = when {
        voucher.vid > 0L -> "已发送并已记凭证"
        voucher.first -> "发送到待记凭证"
        else -> "已发送到待记凭证"
    }
    val date = if (voucher.first) "" else voucher.date
    return if (date.isBlank()) "$status：$bookName" else "$status：$bookName $date"
}

/**
 * Digits are stripped from the item name first, so "Item2" looks up "Item". A match overwrites the
 * bookset id and both subjects; a miss returns the bill unchanged.
 */
private fun CostRefundDailyBillDetail.matchBindSubject(bindItems: List<SaleDailySubjectBindItem>): CostRefundDailyBillDetail {
    val itemKey = normalizeItemName(itemName)
    val item = bindItems.firstOrNull { it.item == itemKey } ?: return this
    return copy(voucher = voucher.copy(bsId = item.bsId, jie = item.jie, jieName = item.jieName, dai = item.dai, daiName = item.daiName))
}

/** 任一审批记录的步骤中存在“同意”状态时返回 true。 */
private fun List<Map<String, Any?>>.hasApprovedStep(): Boolean {
    // Checks the status of each step inside every record, not the status of the record itself.
    forEach { rec ->
        rec["steps"].asMapList().forEach { step ->
            if (step["status"].asString() == "同意") return true
        }
    }
    return false
}

/** 返回指定单据中状态为“同意”的审批记录，没有则返回 null。 */
internal fun List<Map<String, Any?>>.currentApprovedRecord(billId: Long): CostRefundApprovalRecordItem? {
    // The first matching record in list order wins.
    forEach { rec ->
        val rid = rec["billId"].asLong()
        val rst = rec["status"].asString()
        if (rid == billId && rst == "同意") {
            return CostRefundApprovalRecordItem(
                billId = rid,
                status = rst,
                remarks = rec["remarks"].asString(),
                reply = rec["reply"].asString(),
                handleTime = rec["handleTime"].asString(),
                approver = rec["approver"].toSalePersonRef()
            )
        }
    }
    return null
}

/**
 * Flat field-by-field mapping; steps are nested maps that become timeline steps.
 */
internal fun Map<String, Any?>.toTimelineFlow(): ApprTimelineFlow = ApprTimelineFlow(
    flowId = this["flowId"].asInt(),
    flowName = this["flowName"].asString(),
    step = this["step"].asInt(),
    steps = this["steps"].asMapList().map { it.toTimelineStep() },
    status = this["status"].asString(),
    isSale = this["isSale"].asBoolean(),
    isCharges = this["isCharges"].asBoolean(),
    num = this["num"].asInt(),
    money = this["money"].asString()
)

private fun Map<String, Any?>.toTimelineStep(): ApprTimelineStep = ApprTimelineStep(
    name = this["name"].asString(),
    status = this["status"].asString(),
    person = this["person"].toTimelinePerson(),
    date = this["date"].asString(),
    remarks = this["remarks"].asString(),
    persons = this["persons"].asMapList().map { it.toTimelinePerson() }
)

private fun Any?.toTimelinePerson(): ApprTimelinePerson {
    // Anything that cannot be read as a map becomes an empty person.
    val m = asMap() ?: return ApprTimelinePerson()
    return ApprTimelinePerson(
        name = m["name"].asString(),
        portrait = m["portrait"].asString(),
        userId = m["userId"].asString()
    )
}

/**
 * A code is kept only if it exists in subjectList, and its name comes from the same source. For
 * example, current code "A" missing from the list and binding code "B" present give ("B",
 * bindName). An empty list always gives an empty subject.
 */
internal fun resolveVoucherSubject(currentCode: String, currentName: String, bindCode: String, bindName: String, subjectList: List<SaleDailySubjectItem>): SaleDailySubjectItem {
    if (currentCode.isNotBlank() && subjectList.any { it.code == currentCode }) return SaleDailySubjectItem(currentCode, currentName)
    if (bindCode.isNotBlank() && subjectList.any { it.code == bindCode }) return SaleDailySubjectItem(bindCode, bindName)
    return SaleDailySubjectItem()
}

/** 只保留数字和第一个小数点，小数最多两位，再截取到 limit 个字符。 */
private fun String.sanitizeMoney(limit: Int = 10): String {
    // For example, "1a2.3.45" filters to "12.3.45". The later dots are then removed, giving
    // "12.345", and the two-decimal cut gives "12.34".
    val filtered = filter { it.isDigit() || it == '.' }
    val dot = filtered.indexOf('.')
    val normalized = when {
        dot < 0 -> filtered
        else -> filtered.take(dot + 1) + filtered.drop(dot + 1).replace(".", "")
    }
    val maxLen = if ('.' in normalized) {
        val dotIndex = normalized.indexOf('.')
        dotIndex + 1 + 2
    } else {
        normalized.length
    }
    // The limit is applied after the decimal cut and can fall inside the digits: with limit 11,
    // "123456789012.5" becomes "12345678901".
    return normalized.take(maxLen).take(limit)
}

/**
 * Builds the amount keypad; a refund changes only the title prefix and colour. The callback gets
 * the raw text, while the lambda itself evaluates to the sanitized text. 确定 hands the amount to
 * the callback and closes the keypad, as the app's other keypads do.
 */
private fun saleAmountKeyboardOptions(
    value: String,
    isRefund: Boolean,
    onInput: (String) -> Unit,
    onVisibleChange: (Boolean) -> Unit
): KeyboardCustomOptions {
    // maxlength 11 and fixed 2 match the sanitizeMoney(11) rule used for stored amounts.
    return KeyboardCustomOptions(
        type = KeyboardCustomPanelType.NUMX,
        inputType = KeyboardCustomInputType.DIGIT,
        defaultValue = value,
        maxlength = 11,
        title = "${if (isRefund) "退款" else ""}总金额",
        valueColor = Color(if (isRefund) 0xFF606060 else 0xFFC40000),
        unit = "元",
        showPoint = true,
        fixed = 2,
        onInput = { raw ->
            onInput(raw)
            raw.sanitizeMoney(11)
        },
        onShowOrHide = onVisibleChange
    )
}

/**
 * Same keypad as the total amount, but with a fixed title and colour and no refund variant.
 */
private fun saleVoucherAmountKeyboardOptions(
    value: String,
    onInput: (String) -> Unit,
    onVisibleChange: (Boolean) -> Unit
): KeyboardCustomOptions {
    return KeyboardCustomOptions(
        type = KeyboardCustomPanelType.NUMX,
        inputType = KeyboardCustomInputType.DIGIT,
        defaultValue = value,
        maxlength = 11,
        title = "凭证金额",
        valueColor = Color(0xFFC40000),
        unit = "元",
        showPoint = true,
        fixed = 2,
        onInput = { raw ->
            onInput(raw)
            raw.sanitizeMoney(11)
        },
        onShowOrHide = onVisibleChange
    )
}

// Dashed outline with rounded left corners; the right edge is drawn straight.
private fun Modifier.dailyDashedApprovalBorder(): Modifier {
    return drawBehind {
        val strokeWidth = Dp(1f).toPx()
        // The path is inset by half the stroke width so the line lies fully inside the bounds.
        val inset = strokeWidth / 2f
        val corner = Dp(4f).toPx()
        val path = Path().apply {
            moveTo(size.width - inset, inset)
            lineTo(corner + inset, inset)
            // Quadratic curves with the corner point as control round the two left corners by 4
            // dp.
            quadraticTo(inset, inset, inset, corner + inset)
            lineTo(inset, size.height - corner - inset)
            quadraticTo(inset, size.height - inset, corner + inset, size.height - inset)
            lineTo(size.width - inset, size.height - inset)
            lineTo(size.width - inset, inset)
            close()
        }
        // Red stroke, 1 dp wide, with 7 dp dashes and 5 dp gaps.
        drawPath(
            path = path,
            color = Color(0xFFC40000),
            style = Stroke(
                width = strokeWidth,
                pathEffect = PathEffect.dashPathEffect(
                    intervals = floatArrayOf(Dp(7f).toPx(), Dp(5f).toPx())
                )
            )
        )
    }
}

/**
 * Counts everything after the first dot, a second dot included. "1.234" and "1.2.3" both give
 * true; "1.23" gives false.
 */
private fun String.hasTooManyDecimals(): Boolean {
    val text = trim()
    val dotIndex = text.indexOf('.')
    if (dotIndex < 0) return false
    return text.substring(dotIndex + 1).length > 2
}

private fun formatAmount(value: String): String {
    // Commas are removed before parsing, and unparseable text counts as 0. US symbols with
    // "#,##0.##" give at most two decimals, so "1234.567" becomes "1,234.57".
    val number = value.replace(",", "").toDoubleOrNull() ?: 0.0
    val symbols = DecimalFormatSymbols(Locale.US)
    return DecimalFormat("#,##0.##", symbols).format(number)
}

/**
 * Today as yyyy-MM-dd, using the device's default calendar and time zone.
 */
internal fun nowDate(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)

/**
 * Accepts slash or dash separators and drops anything after the first space. The parts are
 * zero-padded, so a month of 1 and a day of 5 become "01" and "05". A wrong part count,
 * non-numbers, a month outside 1..12 or a day outside 1..31 give "".
 */
private fun normalizeDateText(raw: String): String {
    val text = raw.trim().replace("/", "-").substringBefore(" ")
    val parts = text.split("-")
    if (parts.size != 3) return ""
    val year = parts[0].toIntOrNull() ?: return ""
    val month = parts[1].toIntOrNull() ?: return ""
    val day = parts[2].toIntOrNull() ?: return ""
    if (month !in 1..12 || day !in 1..31) return ""
    return String.format(Locale.US, "%04d-%02d-%02d", year, month, day)
}

/**
 * Book fields in the form the selector pages receive them.
 */
private fun SaleDailyCreateBook.toRouteMap(): Map<String, Any?> =
    mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "bookDetails" to bookDetails
    )

private fun CostRefundDailyPersonRef.toRouteMap(): Map<String, Any?> =
    mapOf(
        "name" to name,
        "userId" to userId,
        "portrait" to portrait
    )

private fun CostRefundDailyPayAccountItem.toRouteMap(): Map<String, Any?> =
    mapOf(
        "id" to id,
        "itemName" to itemName,
        "balance" to balance
    )

/**
 * A model passes through unchanged; a non-map becomes a default book.
 */
private fun Any?.toSaleBook(): SaleDailyCreateBook {
    if (this is SaleDailyCreateBook) return this
    val data = this.asMap() ?: return SaleDailyCreateBook()
    return SaleDailyCreateBook(
        bookId = data["bookId"].asLong(),
        bookRole = data["bookRole"].asString(),
        managerRole = data["managerRole"].asBoolean(),
        bookDetails = data["bookDetails"].asBoolean(true)
    )
}

/**
 * Null when the value is not a map or has no positive bsId. The name falls back to the "name" key.
 */
fun Any?.toSaleBooksetOrNull(): SaleDailyLinkedBookset? {
    if (this is SaleDailyLinkedBookset) return this
    val data = this.asMap() ?: return null
    val id = data["bsId"].asLong()
    if (id <= 0L) return null
    return SaleDailyLinkedBookset(
        bsId = id,
        booksetName = data["booksetName"].asString(data["name"].asString())
    )
}

// A bill without id, item name and amount counts as absent.
private fun Any?.toSaleBillOrNull(): CostRefundDailyBillDetail? {
    if (this == null) return null
    val bill = toSaleBill()
    return bill.takeIf {
        it.billId > 0L || it.itemName.isNotBlank() || it.money.isNotBlank()
    }
}

/**
 * A model is returned as is. Otherwise fields are mapped with alias keys: name for itemName,
 * moneyStr for money and bookKeeper for bookkeeper. The payType value stands in for payTypeId, and
 * the first 10 characters of createTime for createDate. The result goes through
 * ensureSaleDefaults.
 */
internal fun Any?.toSaleBill(): CostRefundDailyBillDetail {
    if (this is CostRefundDailyBillDetail) return this
    val data = this.asMap() ?: return CostRefundDailyBillDetail(saleStatus = "收入")
    return CostRefundDailyBillDetail(
        billId = data["billId"].asLong(),
        ownerId = data["ownerId"].asLong(),
        owner = data["owner"].asString(),
        saleStatus = data["saleStatus"].asString("收入"),
        itemId = data["itemId"].asLong(),
        itemName = data["itemName"].asString(data["name"].asString()),
        money = data["money"].asString(data["moneyStr"].asString()).sanitizeMoney(11),
        bookkeeper = data["bookkeeper"].asString(data["bookKeeper"].asString()),
        bookkeeperId = data["bookkeeperId"].asLong(),
        bookkeeperInfo = data["bookkeeperInfo"].toSalePersonRef(),
        date = data["date"].asString(),
        payType = data["payType"].asString("其他"),
        payTypeId = data["payTypeId"].asLong(data["payType"].asLong()),
        remarks = data["remarks"].asString(),
        imgList = data["imgList"].asStringList(),
        refund = data["refund"].asInt(),
        refundId = data["refundId"].asLong(),
        approval = data["approval"].toSaleApprovalInfo(),
        voucher = data["voucher"].toSaleVoucherInfo(),
        lastApproval = data["lastApproval"].asString("未申请"),
        closed = data["closed"].asBoolean(),
        createDate = data["createDate"].asString(data["createTime"].asString().take(10)),
        updated = data["updated"].toSaleUpdatedInfo()
    ).ensureSaleDefaults()
}

/**
 * portraitUrl is the fallback key for portrait.
 */
private fun Any?.toSalePersonRef(): CostRefundDailyPersonRef {
    val data = this.asMap() ?: return CostRefundDailyPersonRef()
    return CostRefundDailyPersonRef(
        name = data["name"].asString(),
        userId = data["userId"].asLong(),
        portrait = data["portrait"].asString(data["portraitUrl"].asString())
    )
}

private fun Any?.toSaleApprovalPerson(): CostRefundDailyApprovalPerson {
    val data = this.asMap() ?: return CostRefundDailyApprovalPerson()
    return CostRefundDailyApprovalPerson(
        name = data["name"].asString(),
        userId = data["userId"].asLong(),
        portrait = data["portrait"].asString()
    )
}

/**
 * Missing fields get defaults: status "未申请" and recheckStep 1.
 */
private fun Any?.toSaleApprovalInfo(): CostRefundDailyApprovalInfo {
    val data = this.asMap() ?: return CostRefundDailyApprovalInfo()
    return CostRefundDailyApprovalInfo(
        status = data["status"].asString("未申请"),
        flowId = data["flowId"].asLong(),
        flowName = data["flowName"].asString(),
        recheck = data["recheck"].asBoolean(),
        recheckStep = data["recheckStep"].asInt(1),
        persons = data["persons"].asMapList().map { it.toSaleApprovalPerson() },
        person1 = data["person1"].toSaleApprovalPerson(),
        person2 = data["person2"].toSaleApprovalPerson(),
        person3 = data["person3"].toSaleApprovalPerson(),
        reply = data["reply"].asString(),
        remarks = data["remarks"].asString(),
        createTime = data["createTime"].asString()
    )
}

/**
 * files stays a loose list, in the form the file page returns it.
 */
private fun Any?.toSaleVoucherInfo(): CostRefundDailyVoucherInfo {
    val data = this.asMap() ?: return CostRefundDailyVoucherInfo()
    return CostRefundDailyVoucherInfo(
        send = data["send"].asBoolean(),
        jie = data["jie"].asString(),
        jieName = data["jieName"].asString(),
        dai = data["dai"].asString(),
        daiName = data["daiName"].asString(),
        setting = data["setting"].asString(),
        name = data["name"].asString(),
        money = data["money"].asString(),
        files = data["files"].asAnyList(),
        date = data["date"].asString(),
        bsId = data["bsId"].asLong(),
        vid = data["vid"].asLong(),
        first = data["first"].asBoolean(),
        bookset = data["bookset"].asString()
    )
}

/**
 * Null when the value is not a map or when both name and date are blank, which keeps the footer's
 * last-change line hidden.
 */
private fun Any?.toSaleUpdatedInfo(): CostRefundUpdatedInfo? {
    val data = this.asMap() ?: return null
    val name = data["name"].asString()
    val date = data["date"].asString()
    if (name.isBlank() && date.isBlank()) return null
    return CostRefundUpdatedInfo(name = name, date = date)
}

/**
 * List items may be models or maps, JSONArray items must be maps, and other values go through
 * asMapList. Unreadable items are dropped.
 */
private fun Any?.toSalePayTypes(): List<CostRefundDailyPayAccountItem> =
    when (this) {
        is List<*> -> mapNotNull { item ->
            item as? CostRefundDailyPayAccountItem ?: item.asMap()?.toSalePayType()
        }
        is JSONArray -> buildList {
            for (index in 0 until length()) {
                opt(index).asMap()?.toSalePayType()?.let(::add)
            }
        }
        else -> asMapList().map { it.toSalePayType() }
    }

/**
 * id falls back to payTypeId, and itemName falls back to name.
 */
private fun Map<String, Any?>.toSalePayType(): CostRefundDailyPayAccountItem =
    CostRefundDailyPayAccountItem(
    id = this["id"].asLong(this["payTypeId"].asLong()),
    itemName = this["itemName"].asString(this["name"].asString()),
    balance = this["balance"].asString()
)

private fun Any?.toSaleBindItems(): List<SaleDailySubjectBindItem> =
    when (this) {
        is List<*> -> mapNotNull { item ->
            item as? SaleDailySubjectBindItem ?: item.asMap()?.let { toSaleBindItem(it) }
        }
        else -> asMapList().map { toSaleBindItem(it) }
    }

// Helpers that turn loosely typed values (maps, lists, JSON and strings) into sale models and safe typed getters,
// plus a few small state setters and constant lambdas.

private fun toSaleBindItem(map: Map<String, Any?>): SaleDailySubjectBindItem {
    // Missing fields become empty strings or 0 through asString and asLong.
    return SaleDailySubjectBindItem(
        item = asString(map["item"]),
        bsId = asLong(map["bsId"]),
        jie = asString(map["jie"]),
        jieName = asString(map["jieName"]),
        dai = asString(map["dai"]),
        daiName = asString(map["daiName"])
    )
}

/**
 * List items may already be models. Other values are read with asMapList, so a JSON array string
 * also works and anything else gives an empty list.
 */
internal fun toSaleSubjects(value: Any?): List<SaleDailySubjectItem> {
    if (value is List<*>) {
        return value.mapNotNull { item ->
            when (item) {
                is SaleDailySubjectItem -> item
                else -> asMap(item)?.let(::toSaleSubject)
            }
        }
    }
    return asMapList(value).map(::toSaleSubject)
}

private fun toSaleSubject(map: Map<String, Any?>): SaleDailySubjectItem {
    return SaleDailySubjectItem(
        code = asString(map["code"]),
        name = asString(map["name"])
    )
}

private fun toSaleApprovalFlows(value: Any?): List<SaleDailyApprovalFlow> {
    if (value is List<*>) {
        return value.mapNotNull { item ->
            when (item) {
                is SaleDailyApprovalFlow -> item
                else -> asMap(item)?.let(::toSaleApprovalFlow)
            }
        }
    }
    return asMapList(value).map(::toSaleApprovalFlow)
}

/**
 * flowId falls back to id, and raw keeps the whole map.
 */
private fun toSaleApprovalFlow(map: Map<String, Any?>): SaleDailyApprovalFlow {
    return SaleDailyApprovalFlow(
        flowId = asLong(map["flowId"], asLong(map["id"])),
        flowName = asString(map["flowName"]),
        name = asString(map["name"]),
        raw = map
    )
}

/**
 * A Map is cast without checking its keys. A JSONObject is converted, and a String is parsed as a
 * JSON object, giving null when it is not one.
 */
@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMapValue()
        is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
        else -> null
    }
}

/**
 * Converts nested objects and arrays; JSONObject.NULL values become Kotlin null.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    return keys().asSequence().associateWith { key ->
        when (val item = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> item.toMapValue()
            is JSONArray -> item.toListValue()
            else -> item
        }
    }
}

/**
 * Items that cannot be read as maps are dropped. A string that is not a JSON array gives an empty
 * list.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull(::asMap)
        is JSONArray -> (0 until value.length()).mapNotNull { index -> asMap(value.opt(index)) }
        is String -> runCatching { JSONArray(value) }.getOrNull()?.let { json ->
            (0 until json.length()).mapNotNull { index -> asMap(json.opt(index)) }
        } ?: emptyList()
        else -> emptyList()
    }
}

/**
 * A string that parses as a JSON array gives its items. Any other non-blank string becomes a
 * one-item list, and a blank one gives an empty list.
 */
private fun asAnyList(value: Any?): List<Any?> {
    return when (value) {
        is List<*> -> value
        is JSONArray -> value.toListValue()
        is String -> runCatching { JSONArray(value).toListValue() }.getOrDefault(if (value.isBlank()) emptyList() else listOf(value))
        null -> emptyList()
        else -> listOf(value)
    }
}

/**
 * Blank and null items are dropped. A plain string is not parsed as JSON but taken as one item.
 */
private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { item -> item?.toString()?.takeIf { text -> text.isNotBlank() } }
        is JSONArray -> (0 until value.length()).mapNotNull { index -> value.opt(index)?.toString()?.takeIf { text -> text.isNotBlank() } }
        is String -> if (value.isBlank()) emptyList() else listOf(value)
        else -> emptyList()
    }
}

/**
 * Non-strings use toString, so 12 gives "12" and 1.0 gives "1.0"; only null gets the default.
 */
private fun asString(value: Any?, default: String = ""): String {
    return when (value) {
        null -> default
        is String -> value
        else -> value.toString()
    }
}

/**
 * Numbers are truncated, so 1.9 gives 1. A string must hold an integer, so "1.5" gives the
 * default. Booleans map to 1 and 0.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

/**
 * Same rules as asLong, for Int.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}

/**
 * Numbers are true when their Int part is not 0, so 0.5 is false. The listed words are matched
 * case-insensitively, and other text gets the default.
 */
private fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.lowercase(Locale.US)) {
            "1", "y", "yes", "true" -> true
            "0", "n", "no", "false" -> false
            else -> default
        }
        else -> default
    }
}

// Drops the ASCII digits from an item name.
internal fun normalizeItemName(rawName: String): String {
    return rawName.filterNot { it in '0'..'9' }
}

private fun setDetailState(state: MutableState<CostRefundDailyBillDetail?>, detail: CostRefundDailyBillDetail?) {
    state.value = detail
}

/**
 * Stores whatever toggleVoucherSend loaded, null included.
 */
private fun setBooksetState(state: MutableState<SaleDailyLinkedBookset?>, bookset: SaleDailyLinkedBookset?) {
    state.value = bookset
}

private fun setSubjectListState(state: MutableState<List<SaleDailySubjectItem>>, list: List<SaleDailySubjectItem>) {
    state.value = list
}

private fun readPersonDateFlagA(state: State<Boolean>): Boolean {
    return state.value
}

private fun readPersonDateFlagB(state: State<Boolean>): Boolean {
    return state.value
}
