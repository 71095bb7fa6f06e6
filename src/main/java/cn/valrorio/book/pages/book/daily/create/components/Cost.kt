/*
 * Renders the expense form of the daily create page and holds its voucher switch logic. Cost keeps
 * a local copy of the bill in currentBill and resyncs it whenever the parent passes a changed
 * bill. Every edit goes to emit together with onBillChange, onDirty and currentBill. The rows and
 * panels are the sale form's composables. Each tap handler is an action built from the same edit
 * inputs (canModify, overviewAuth, isAppring, currentBill), plus the focus manager and custom
 * keyboard it closes first. Image uploads run through ReliableImageUploadCoordinator under a key
 * made from the book, bill and mode, and finished ones are merged into imgList. toggleVoucherSend
 * turns sending off at once, or turns it on after a coroutine finds a finance bookset and its
 * subjects.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.ApprFlow
import cn.valrorio.common.components.ApprFlowController
import cn.valrorio.common.components.ApprTimeline
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The cost form's book and bind items as the sale form's helpers, which both forms' actions share, take them.
internal fun CostDailyCreateBook.asSaleBook(): SaleDailyCreateBook = SaleDailyCreateBook(bookId, bookRole, managerRole, bookDetails)

/**
 * Arguments go by position into SaleDailySubjectBindItem, so its parameter order decides where
 * each field lands.
 */
internal fun CostDailySubjectBindItem.asSaleBindItem(): SaleDailySubjectBindItem = SaleDailySubjectBindItem(item, bsId, jie, jieName, dai, daiName)

// Cost entry of the daily create page (its 支出 tab, and an expense opened): the expense bill's form. Its rows are the
// sale form's; their taps run the cost form's actions (OpenItemSelectorAction, OpenPayTypeSelector ...), which open the
// item and account pickers for 支出.
@Composable
fun Cost(
    bill: CostRefundDailyBillDetail = CostRefundDailyBillDetail(saleStatus = "支出"),
    isCreate: Boolean = true,
    book: CostDailyCreateBook = CostDailyCreateBook(),
    isAppring: Boolean = false,
    isApprer: Boolean = false,
    approvalRecords: List<Map<String, Any?>> = emptyList(),
    flowRecords: List<Map<String, Any?>> = emptyList(),
    payTypes: List<CostRefundDailyPayAccountItem> = emptyList(),
    showBalance: Boolean = false,
    bindItems: List<CostDailySubjectBindItem> = emptyList(),
    subjects: List<CostDailySubjectItem> = emptyList(),
    bookset: CostDailyLinkedBookset? = null,
    canModify: Boolean = true,
    overviewAuth: Boolean = true,
    onRestoreAmountFocusRequested: () -> Unit = {},
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onBillChange: (CostRefundDailyBillDetail) -> Unit = {},
    onDirty: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val panelController = remember { ApprFlowController() }
    val keyboard = remember { KeyboardCustomController() }
    // Remembered per bill id and mode, so another bill starts a fresh copy. The effect below also
    // replaces it whenever the parent passes a changed bill.
    val currentBill = remember(bill.billId, isCreate) { mutableStateOf(bill.ensureSaleDefaults()) }
    LaunchedEffect(bill) {
        currentBill.value = bill.ensureSaleDefaults()
    }
    // The images, as the sale form's: uploads are queued per book, bill and mode, and an upload done joins imgList.
    val uploadOwnerKey = remember(book.bookId, bill.billId, isCreate) { "daily-cost:${book.bookId}:${bill.billId}:$isCreate" }
    // Reads the queued uploads for this key. pendingImages are those not yet successful, kept with
    // their progress and failed flag for the grid.
    val uploads = ReliableImageUploadCoordinator.items(uploadOwnerKey)
    val pendingImages = uploads.filterNot { it.success }.map { DailyPendingImage(it.uploadId, it.source, it.progress, it.failed) }
    // Reruns whenever the upload list changes. Only URLs not already in imgList are added, and the
    // list is capped at 10: with 8 images and 4 new uploads, the last two new ones are dropped.
    LaunchedEffect(uploadOwnerKey, uploads) {
        val done = uploads.filter { it.success }
        if (done.isEmpty()) return@LaunchedEffect
        val newUrls = done.map { it.url }.filter { it !in currentBill.value.imgList }
        if (newUrls.isNotEmpty()) {
            emit(onBillChange, onDirty, currentBill, currentBill.value.copy(imgList = (currentBill.value.imgList + newUrls).take(10)))
        }
        // Every finished upload is consumed, including duplicates and ones past the cap, so none
        // is merged again on a later run.
        done.forEach { ReliableImageUploadCoordinator.consume(uploadOwnerKey, it.uploadId) }
    }
    // These local copies reset when the parent passes a new bookset or subject list;
    // toggleVoucherSend fills them when it loads one.
    val currentBookset = remember(bookset) { mutableStateOf(bookset) }
    val currentSubjects = remember(subjects) { mutableStateOf(subjects) }
    // Both keyboard actions receive both cursor flags; autoFocusAmountDone and datePickerOpen are
    // UI flags owned by this form.
    val amountCursorVisible = remember { mutableStateOf(false) }
    val voucherAmountCursorVisible = remember { mutableStateOf(false) }
    val autoFocusAmountDone = remember { mutableStateOf(false) }
    val datePickerOpen = remember { mutableStateOf(false) }
    // Recomputed only when the records or the bill id change.
    val approvedRecord = remember(approvalRecords, currentBill.value.billId) { approvalRecords.currentApprovedRecord(currentBill.value.billId) }
    val flowTimelineRecords = remember(flowRecords) { flowRecords.map { it.toTimelineFlow() } }
    val canEdit = canEditForm(canModify, overviewAuth, isAppring, currentBill)
    // The amount and the detail mask lock only when the page reports an approval and this bill's
    // own status is still 待审批.
    val awaitingApproval = isAppring && currentBill.value.approval.status == "待审批"
    val blocked = ShowCannotEditToastAction(overviewAuth, canModify, isAppring, currentBill)
    val detail = currentBill.value
    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            SaleTopRow(
                "支出项目", detail.itemName, detail.fieldColorRes(), canEdit,
                OpenItemSelectorAction(flowRecords, onNavigate, book, focusManager, keyboard, canModify, overviewAuth, isAppring,
                    currentBill, bindItems, onRestoreAmountFocusRequested, onBillChange, onDirty),
            )
            // The amount stays read-only while awaiting approval even if the rest of the form is
            // editable; taps then go to blocked.
            SaleMoneyRow(
                "金额", detail.money, detail.fieldColorRes(), canEdit && !awaitingApproval, amountCursorVisible.value,
                OpenTotalAmountKeyboardAction(flowRecords, focusManager, keyboard, canModify, overviewAuth, isAppring, currentBill,
                    autoFocusAmountDone, voucherAmountCursorVisible, onBillChange, onDirty, amountCursorVisible),
                blocked,
            )
            // showApprovalButton is false for refund bills, so the approval switch is not offered
            // on them.
            SaleDetailPanel(
                bill = detail,
                payTypes = payTypes,
                showBalance = showBalance,
                canEdit = canEdit,
                isAppring = isAppring,
                isApprer = isApprer,
                showApprovalButton = !detail.isRefund(),
                showMask = awaitingApproval,
                approvedRecord = approvedRecord,
                booksetName = currentBookset.value?.booksetName.orEmpty(),
                onBookkeeperClick = OpenBookkeeperSelector(onNavigate, book, focusManager, keyboard, canModify, overviewAuth, isAppring,
                    currentBill, onBillChange, onDirty),
                onDateClick = OpenDatePicker(focusManager, keyboard, canModify, overviewAuth, isAppring, currentBill, datePickerOpen),
                onPayTypeClick = OpenPayTypeSelector(onNavigate, book, payTypes, focusManager, keyboard, canModify, overviewAuth,
                    isAppring, currentBill, onBillChange, onDirty),
                onVoucherFilesClick = OpenVoucherFiles(focusManager, keyboard, onNavigate, currentBill, canModify, overviewAuth,
                    isAppring, onBillChange, onDirty),
                onApprovalToggle = ToggleApproval(book, panelController, isCreate, focusManager, keyboard, canModify, overviewAuth,
                    isAppring, currentBill, onBillChange, onDirty),
                onApprovalRemarksChange = { emit(onBillChange, onDirty, currentBill, currentBill.value.copy(approval = currentBill.value.approval.copy(remarks = it))) },
                onApprovalReplyChange = { emit(onBillChange, onDirty, currentBill, currentBill.value.copy(approval = currentBill.value.approval.copy(reply = it))) },
                onVoucherToggle = ToggleVoucherSend(scope, focusManager, keyboard, canModify, overviewAuth, isAppring, currentBill,
                    onBillChange, onDirty, book, onNavigate, bindItems, currentBookset, currentSubjects),
                onVoucherSubjectClick = OpenVoucherSubjectAction(onNavigate, book, focusManager, keyboard, canModify, overviewAuth,
                    isAppring, currentBill, onBillChange, onDirty),
                showVoucherCursor = voucherAmountCursorVisible.value,
                onVoucherMoneyEditClick = OpenVoucherAmountKeyboardAction(focusManager, keyboard, canModify, overviewAuth, isAppring,
                    currentBill, amountCursorVisible, onBillChange, onDirty, voucherAmountCursorVisible),
                onBlockedClick = blocked,
            )
            SaleRemarksEditor(detail.remarks, canEdit, { emit(onBillChange, onDirty, currentBill, currentBill.value.copy(remarks = it)) }, blocked)
            DailyReliableImageGrid(
                images = detail.imgList,
                pendingImages = pendingImages,
                canEdit = canEdit,
                onChoose = ChooseImagesAction(pendingImages, focusManager, keyboard, canModify, overviewAuth, isAppring, currentBill, uploadOwnerKey),
                onDelete = { index -> emit(onBillChange, onDirty, currentBill, currentBill.value.copy(imgList = currentBill.value.imgList.filterIndexed { i, _ -> i != index })) },
                onPreview = { index -> previewImages(onNavigate, currentBill, index) },
                onRetry = RetryDailyCostImageAction(uploadOwnerKey, focusManager, keyboard, canModify, overviewAuth, isAppring, currentBill),
            )
            // Only the final timeline entry gets last = true.
            flowTimelineRecords.forEachIndexed { index, flow -> ApprTimeline(flow = flow, last = index == flowTimelineRecords.lastIndex) }
            SaleFooterInfo(isCreate, detail)
        }
        if (datePickerOpen.value) {
            DatePickerSingle(
                value = detail.date,
                onConfirm = { datePickerOpen.value = false; onDatePicked(scope, book.asSaleBook(), currentBill, onBillChange, onDirty, it) },
                onCancel = { datePickerOpen.value = false },
            )
        }
        // Both overlays come last in the Box, so they draw above the scrolling form.
        ApprFlow(controller = panelController)
        KeyboardCustom(controller = keyboard)
    }
}

/**
 * The cost form's voucher switch (ToggleVoucherSend), as the sale form's: off drops the voucher's bookset and id; on sends
 * it to the linked finance bookset (or the one the item is bound to), with the subjects the bill or the binding names.
 */
internal fun toggleVoucherSend(
    scope: CoroutineScope,
    focusManager: FocusManager,
    resolvedAmountKeyboardController: KeyboardCustomController,
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    currentBill: MutableState<CostRefundDailyBillDetail>,
    onBillChange: (CostRefundDailyBillDetail) -> Unit,
    onDirty: () -> Unit,
    book: CostDailyCreateBook,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    bindItems: List<CostDailySubjectBindItem>,
    currentBookset: MutableState<CostDailyLinkedBookset?>,
    localSubjects: MutableState<List<CostDailySubjectItem>>,
) {
    // The bill stays unchanged when the guard refuses the edit.
    if (!guardEdit(focusManager, resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBill)) return
    if (currentBill.value.voucher.send) {
        // Turning off clears bsId and vid but keeps the subjects, so turning on again can reuse
        // the bill's own jie and dai.
        emit(onBillChange, onDirty, currentBill, currentBill.value.copy(voucher = currentBill.value.voucher.copy(send = false, bsId = 0L, vid = 0L)))
        return
    }
    scope.launch {
        // The bookset is loaded on IO and cached in currentBookset. A null result is stored too,
        // so the next toggle loads again.
        val linked = currentBookset.value ?: withContext(Dispatchers.IO) { loadLinkedBookset(book) }.also { currentBookset.value = it }
        // A missing bookset or a bsId of zero or less counts as unlinked.
        if (linked == null || linked.bsId <= 0L) {
            // Roles 员工 and 核心员工 only see a toast; any other role is sent to the bookset link page.
            if (book.bookRole == "员工" || book.bookRole == "核心员工") {
                Uni.showToast("当前账本暂未绑定会计账套，请联系账本管理员设置")
                return@launch
            }
            onNavigate("pages/book/manage/linkbookset/linkbookset", emptyMap())
            return@launch
        }
        // The binding is matched on the normalized item name, and the first match wins.
        val binding = bindItems.firstOrNull { it.item == normalizeItemName(currentBill.value.itemName) }
        // Example: a binding with bsId 0, or no binding at all, falls back to the linked bookset's
        // id.
        val targetBsId = binding?.bsId?.takeIf { it > 0L } ?: linked.bsId
        // The linked bookset's subjects are kept on the form; another bookset's are read each time.
        val subjectList = if (targetBsId == linked.bsId && localSubjects.value.isNotEmpty()) {
            localSubjects.value
        } else {
            // Subjects loaded for another bookset are not cached.
            toSaleSubjects(withContext(Dispatchers.IO) { loadSubjectList(targetBsId) }).map { CostDailySubjectItem(it.code, it.name) }
                .also { if (targetBsId == linked.bsId) localSubjects.value = it }
        }.map { SaleDailySubjectItem(it.code, it.name) }
        val voucher = currentBill.value.voucher
        // Each subject is resolved from the bill's own code and name, the binding's, and the
        // loaded list.
        val jie = resolveVoucherSubject(voucher.jie, voucher.jieName, binding?.jie.orEmpty(), binding?.jieName.orEmpty(), subjectList)
        val dai = resolveVoucherSubject(voucher.dai, voucher.daiName, binding?.dai.orEmpty(), binding?.daiName.orEmpty(), subjectList)
        // Only a bookset other than the linked one needs a name request.
        val bookName = if (targetBsId == linked.bsId) linked.booksetName else withContext(Dispatchers.IO) { fetchBooksetName(targetBsId) }
        // currentBill is read again after the suspensions, so edits made while loading are kept.
        val bill = currentBill.value
        // The voucher takes the bill's money and today's date at the moment sending is switched
        // on.
        emit(onBillChange, onDirty, currentBill, bill.copy(voucher = bill.voucher.copy(send = true, jie = jie.code, jieName = jie.name,
            dai = dai.code, daiName = dai.name, money = bill.money, date = nowDate(), bsId = targetBsId, bookset = bookName)))
    }
}
