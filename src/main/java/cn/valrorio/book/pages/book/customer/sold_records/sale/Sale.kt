/*
 * Compose page for adding or editing one income item of a sold-car record, with an optional
 * approval request on that item. The page keeps its state in remembered MutableState holders and
 * passes them to top-level functions that read and replace them. Route params are read once and
 * the flow options, approval records and timeline are then loaded. Every edit goes through
 * updateSale, which refills defaults. Saving either hands the item back through a sticky event,
 * when there is no sold record yet, or posts it to the server. Before a child page opens, the
 * current item is stored under the page's callback id and restored on return. Converters at the
 * end turn loose maps, JSON and strings into typed values.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.ApprFlow
import cn.valrorio.common.components.ApprFlowController
import cn.valrorio.common.components.ApprTimeline
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import androidx.compose.runtime.rememberCoroutineScope
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.ApprFlowShowOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.layout.RowScope
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.heightIn
import kotlin.text.isBlank
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.navigationBarsPadding
import cn.valrorio.common.components.ApprTimelinePerson
import cn.valrorio.common.components.ApprTimelineStep
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 客户已售 - 出售页
 *
 * 本文件作为壳存在，页面实现位于 CashbookCustomerSoldRecordsSaleSalePage。
 */
private const val ROUTE_CUSTOM_ITEM = "pages/book/common/custom/items"
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"
private const val MAX_IMAGE_COUNT = 5

/**
 * Shared by the flow, record, save and repeal paths, which log each failure with the exception
 * message only.
 */
internal val logger = Logger("CustomerSoldSale")

private const val API_GET_FLOWS = "apprflow/getFlows"
private const val API_ADD_SALE = "customer/sold/addSale"
private const val API_HANDLE_APPROVAL = "customer/sold/handleAppr"
private const val API_MODIFY_SALE = "customer/sold/modifySale"
private const val API_DELETE_SALE = "customer/sold/deleteSale"
private const val API_REPEAL_APPROVAL = "customer/sold/repealAppr"
private const val API_GET_APPROVAL_RECORDS = "customer/sold/get/apprRecords"
private const val API_GET_TIMELINE_RECORDS = "customer/sold/get/apprRecords/v2"

/**
 * Entry point that forwards straight to the page with its default modifier.
 */
@Composable

fun Sale(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCustomerSoldRecordsSaleSalePage(params, onBack = onBack, onNavigate = onNavigate)
}

// 与 Sale() 相同的另一个入口名
@Composable

fun SalePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCustomerSoldRecordsSaleSalePage(params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Page for adding or editing an income item of a sold-car record, including its approval flow.
 */
@Composable
fun CashbookCustomerSoldRecordsSaleSalePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Scope for the save, delete, approval and upload coroutines started from click handlers; it
    // is cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // The latest callbacks are kept in State so that handlers created earlier, such as modal
    // callbacks and launched coroutines, still call the current onBack and onNavigate.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // Derived from the params hash, so the same route params give the same id on each composition.
    // The id keys the stored page state, the item-selection events and the selector's callback.
    val itemCallbackId = remember(params) { "customer.sold.sale.item.${params.hashCode()}" }
    // Takes any item saved by navigateChild under this id before a child page opened; null on a
    // fresh entry.
    val restoredSale = remember(itemCallbackId) { SalePageStateStore.consume(itemCallbackId) }
    val saleController = remember { ApprFlowController() }
    // Becomes true only after readParams accepts the route, and is passed to the unsaved-changes
    // check.
    var inited by remember { mutableStateOf(false) }
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val reloadingState = remember { mutableStateOf(false) }
    val isAddState = remember { mutableStateOf(true) }
    val isAdd by isAddState
    val soldIdState = remember { mutableStateOf(0L) }
    val soldId by soldIdState
    val cstIdState = remember { mutableStateOf(0L) }
    val bookState = remember { mutableStateOf(SaleBookInfo()) }
    // A restored item, when present, is the starting value, so the form shows the user's edits
    // before the params effect runs.
    val saleState = remember { mutableStateOf(restoredSale ?: SaleData()) }
    val sale by saleState
    val saleListState = remember { mutableStateOf<List<SaleData>>(emptyList()) }
    val flowsState = remember { mutableStateOf<List<SaleFlowOption>>(emptyList()) }
    val approvalRecordsState = remember { mutableStateOf<List<SaleApprovalRecord>>(emptyList()) }
    val approvalRecords by approvalRecordsState
    val flowRecordsState = remember { mutableStateOf<List<ApprTimelineFlow>>(emptyList()) }
    val flowRecords by flowRecordsState
    // Starts as a no-op and is pointed at repealApproval once that is declared.
    var repealApprovalAction: suspend () -> Unit = {}
    repealApprovalAction = { repealApproval(saleState, soldIdState, cstIdState, bookState, itemCallbackId, latestOnBack) }
    // Re-runs when params change. The order matters: readParams first fills book, ids and sale,
    // then the loaders use those ids.
    LaunchedEffect(params) {
        if (!readParams(params, restoredSale, bookState, cstIdState, soldIdState, saleState, saleListState, isAddState)) {
            // The book or customer id is missing, so the page closes and its stored state is
            // cleared.
            finishPage(itemCallbackId, latestOnBack)
            return@LaunchedEffect
        }
        inited = true
        // The record loaders get reloadingState as their busy flag rather than loadingState.
        // reloadFlowAndRecords sets loadingState to true before calling them, so their guard would
        // otherwise clear the lists and return.
        reloadFlowAndRecords(loadingState, bookState, flowsState, reloadingState, saleState, approvalRecordsState, flowRecordsState)
        // Runs after readParams so that a selection waiting under this id is applied on top of the
        // route or restored item instead of being overwritten by it.
        EventUtil.consumeSticky(itemCallbackId)?.let { applySelectedItem(saleState, it) }
    }
    DisposableEffect(itemCallbackId) {
        // This subscription handles messages that arrive while the page is shown.
        val subscriptionId = EventUtil.on(itemCallbackId, SubscriptionIdApplySelectedItem(saleState))
        // Removing it when the page leaves or the id changes stops an old id's handler from still
        // editing `sale`.
        ItemCallbackDisposable(itemCallbackId, subscriptionId)
    }

    // Both flags are recomputed on every recomposition from the current state values, so they
    // follow edits, loaded flows and saves.
    val canEditNow = canEdit(saleState)
    val isApprerNow = isApprer(saleState, flowsState)
    val title = if (isAdd) "记收入项目" else "修改收入项目"
    // Tracks changes to the item once inited is true, keyed by the callback id.
    val hasUnsavedChanges = rememberHasUnsavedChanges(sale, inited, itemCallbackId)
    val promptBlockOwner = rememberPromptBlockOwner("customer-sold-record-sale")
    // Blocks the prompt owner while there are unsaved edits or while the current user is the
    // approver for the current step.
    PromptBlockEffect(
        owner = promptBlockOwner,
        blocked = hasUnsavedChanges || isApprerNow,
        reason = "售车收入编辑中",
    )

    // The bottom bar is placed over this Box at BottomCenter, so the scrolling column below needs
    // extra bottom room to let its last rows scroll clear of the bar.
    Box(
        modifier = modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // The delete text is blank for the current approver, and the click handler checks the
            // same condition again before asking.
            NavBar(
                title = title,
                rightText = if (canShowDeleteAction(saleState, flowsState)) "删除" else "",
                rightTextColor = colorResource(R.color.color_C40000),
                onBackClick = {
                    finishPage(itemCallbackId, latestOnBack)
                },
                onRightClick = {
                    if (canShowDeleteAction(saleState, flowsState)) {
                        confirmDeleteSale(isAddState, saleState, flowsState, scope, itemCallbackId, latestOnBack, soldIdState, cstIdState, bookState)
                    }
                },
                confirmUnsavedChanges = hasUnsavedChanges,
                onSaveUnsavedChanges = { onSaveTap(focusManager, saleState, soldIdState, isAddState, itemCallbackId, latestOnBack, scope, cstIdState, bookState) },
            )
            HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))

            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .background(colorResource(R.color.color_F0F0F0))
                    .padding(bottom = 112.dp)
            ) {
                // A saved item that is in approval gets a red border, and the mask below covers
                // it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_FFFFFF))
                        .then(
                            if (isAppring(saleState)) Modifier.border(1.dp, colorResource(R.color.color_C40000)) else Modifier
                        )
                ) {

                    Column(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        SaleImageStrip(
                            images = sale.imgList,
                            canEdit = canEditNow,
                            onChoose = { chooseImages(focusManager, saleState, scope) },
                            onDelete = { deleteImage(saleState, it) },
                            onPreview = { previewImage(saleState, itemCallbackId, latestOnNavigate, it) }
                        )
                        // Always clickable. openItemSelector itself refuses items that are in
                        // approval or already saved.
                        SaleClickableRow(
                            title = "收入项目",
                            value = sale.name,
                            valueColorRes = R.color.color_C40000,
                            showArrow = true,
                            onClick = { openItemSelector(focusManager, itemCallbackId, saleState, bookState, latestOnNavigate) }
                        )
                        SaleEditableRow(
                            title = "型号",
                            value = sale.type,
                            placeholder = "请输入",
                            enabled = canEditNow,
                            keyboardType = KeyboardType.Text,
                            onValueChange = { text -> if (canEdit(saleState)) updateSale(saleState) { it.copy(type = text) } },
                            onDisabledClick = { showEditBlocked(saleState) }
                        )
                        SaleMoneyInputRow(
                            title = "项目单价",
                            value = sale.price,
                            enabled = canEditNow,
                            onValueChange = { onPriceChange(saleState, it) },
                            onDisabledClick = { showEditBlocked(saleState) }
                        )
                        SaleEditableRow(
                            title = "项目数量",
                            value = sale.count,
                            placeholder = "请输入",
                            enabled = canEditNow,
                            keyboardType = KeyboardType.Decimal,
                            onValueChange = { onCountChange(saleState, it) },
                            onDisabledClick = { showEditBlocked(saleState) }
                        )
                        SaleMoneyInputRow(
                            title = "总金额",
                            value = sale.allMoney.value,
                            enabled = canEditNow,
                            onValueChange = { onAmountChange(saleState, it) },
                            onDisabledClick = { showEditBlocked(saleState) }
                        )
                    }

                    // The mask fills the form area and sits on top of it, so taps reach the mask
                    // and not the fields. Each tap flips recheck, which swaps the stamp image.
                    if (isAppring(saleState)) {
                        Box(modifier = Modifier.matchParentSize()) {
                            ApprovalMask(
                                recheck = sale.approval.recheck,
                                onClick = { updateSale(saleState) { it.copy(approval = it.approval.copy(recheck = !it.approval.recheck)) } }
                            )
                        }
                    }
                }

                // The first loaded approval record is the one shown once the item is approved.
                SaleApprovalBlock(
                    data = sale,
                    hasAmount = hasAmount(saleState),
                    canEdit = canEditNow,
                    isApprer = isApprerNow,
                    approvedRecord = approvalRecords.firstOrNull(),
                    onToggle = {
                        toggleApproval(
                            focusManager = focusManager,
                            approvalManager = saleController,
                            sale = saleState,
                            scope = scope,
                            loadFlowAndRecords = repealApprovalAction,
                            book = bookState
                        )
                    },
                    onReplyChange = { text -> updateSale(saleState) { it.copy(approval = it.approval.copy(reply = text)) } },
                    onBlockedClick = { showEditBlocked(saleState) }
                )
                SaleRemarksBlock(
                    value = sale.remarks,
                    canEdit = canEditNow,
                    onValueChange = { text -> updateSale(saleState) { it.copy(remarks = text) } },
                    onBlockedClick = { showEditBlocked(saleState) }
                )
                // The creation line appears only for an item that has a server id and a creation
                // time.
                if (sale.saleId > 0 && sale.createTime.isNotBlank()) {
                    Text(
                        text = "创建日期 ${sale.owner} ${sale.createTime}",
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colorResource(R.color.color_FFFFFF))
                            .padding(top = 8.dp, end = 15.dp),
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        textAlign = TextAlign.End
                    )
                }
                if (flowRecords.isNotEmpty()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colorResource(R.color.color_FFFFFF))
                            .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 0.dp)
                    ) {
                        // Only the last flow is flagged, so the timeline can end its connector
                        // there.
                        flowRecords.forEachIndexed { index, flow ->
                            ApprTimeline(0, flow, index == flowRecords.lastIndex)
                        }
                    }
                }
                if (loading) {
                    Text(
                        text = "加载中...",
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        textAlign = TextAlign.Center
                    )
                }
                Spacer(modifier = Modifier.height(96.dp))
            }
        }

        // Refuse and agree pass their label as the tip. handleApproval shows it in the confirm
        // text and hands it to submitApproval.
        SaleBottomBar(
            isApprover = isApprerNow,
            canEdit = canEditNow,
            soldId = soldId,
            onRefuse = { handleApproval(saleState, flowsState, soldIdState, scope, cstIdState, bookState, itemCallbackId, latestOnBack, "拒绝") },
            onPass = { handleApproval(saleState, flowsState, soldIdState, scope, cstIdState, bookState, itemCallbackId, latestOnBack, "同意") },
            onSave = { onSaveTap(focusManager, saleState, soldIdState, isAddState, itemCallbackId, latestOnBack, scope, cstIdState, bookState) },
            modifier = Modifier.align(Alignment.BottomCenter)
        )
        // Hosts the flow picker that toggleApproval opens through the same controller.
        ApprFlow(saleController)
    }
}

// Page helpers shared by the actions below and the sale's delete/approval requests.
internal fun runtimeUserId(): Long = userService.runtimeUserId

/**
 * Every edit goes through ensureDefaults, so a blank name, count, date or owner is refilled. A
 * zero or blank amount also forces the approval status back to "未申请".
 */
internal fun updateSale(sale: MutableState<SaleData>, updater: (SaleData) -> SaleData) {
    sale.value = updater(sale.value).ensureDefaults(runtimeUserId())
}

// A new sale (saleId <= 0) is always editable; a saved one is locked only while it is in approval.
private fun canEdit(sale: MutableState<SaleData>): Boolean = !isAppring(sale)

/**
 * asDouble strips commas, so "1,200" counts as 1200. Blank or unparseable text counts as 0 and
 * hides the approval block.
 */
private fun hasAmount(sale: MutableState<SaleData>): Boolean = sale.value.allMoney.value.asDouble() > 0.0

/**
 * Shows the toast only when editing is blocked, so the disabled-click handlers can call it without
 * checking first.
 */
private fun showEditBlocked(sale: MutableState<SaleData>) {
    if (!canEdit(sale)) {
        Uni.showFailToast("等待审批中，无法修改")
    }
}

// In approval only as saved: a flow picked here before saving leaves the item editable and savable.
private fun isAppring(sale: MutableState<SaleData>): Boolean = sale.value.saleId > 0L && sale.value.approval.status == "待审批" && sale.value.savedStatus == "待审批"

/**
 * The applier is the item's owner, compared as text with the runtime user id while the saved item
 * is in approval.
 */
private fun isApplier(sale: MutableState<SaleData>): Boolean = isAppring(sale) && sale.value.ownerId == runtimeUserId().toString()

// Whether the current user is an approver at the sale's current approval step.
private fun isApprer(sale: MutableState<SaleData>, flows: MutableState<List<SaleFlowOption>>): Boolean {
    // Only a saved item in approval can have an approver, and a user id of 0 or less matches
    // nobody.
    if (!isAppring(sale)) return false
    val currentUserId = runtimeUserId().takeIf { it > 0L }?.toString() ?: return false
    val flowId = sale.value.approval.flowId
    if (flowId <= 0L) return false
    // A recheckStep of 0 is treated as step 1. Step 1 uses level1, step 2 uses level2, and step 3
    // or higher uses level3. A missing level gives an empty list and no match.
    val level = sale.value.approval.recheckStep.coerceAtLeast(1)
    return flows.value.any { flow ->
        // Prefers the option id and falls back to its flow id.
        if ((if (flow.id > 0L) flow.id else flow.flowId) != flowId) return@any false
        val persons = when (level) {
            1 -> flow.level1
            2 -> flow.level2
            else -> flow.level3
        }?.persons.orEmpty()
        persons.any { it.userId == currentUserId }
    }
}

/**
 * Delete is offered to everyone except the approver of the current step.
 */
private fun canShowDeleteAction(sale: MutableState<SaleData>, flows: MutableState<List<SaleFlowOption>>): Boolean = !isApprer(sale, flows)

/**
 * Clears the stored page state first, so the next visit with the same params does not restore this
 * item, and then calls the latest onBack.
 */
internal fun finishPage(stateKey: String, finish: State<() -> Unit>) {
    SalePageStateStore.clear(stateKey)
    finish.value.invoke()
}

// Keeps the current sale so the page can be restored when returning from the child page.
private fun navigateChild(
    stateKey: String,
    sale: MutableState<SaleData>,
    navigate: State<(String, Map<String, Any?>) -> Unit>,
    path: String,
    params: Map<String, Any?>,
) {
    // Stored under the callback id; the page consumes it on return, through the remember call at
    // the top.
    SalePageStateStore.save(stateKey, sale.value)
    navigate.value.invoke(path, params)
}

internal fun emitSaleUpdated(sale: MutableState<SaleData>, soldId: MutableState<Long>, type: String) {
    // The sticky event carries the type and the item payload, so the parent page can pick it up
    // even if it subscribes later.
    EventUtil.fireSticky("sold.updateSale", mapOf("type" to type, "sale" to sale.value.toPayload()))
    // With a sold record id, that record is refreshed; otherwise the customer's records are
    // fetched again.
    if (soldId.value > 0L) {
        EventUtil.fire("customer.refreshRecords", mapOf("soldId" to soldId.value))
        return
    }
    EventUtil.fire("customer.getRecords", emptyMap<String, Any?>())
}

internal fun emitApprovalWaitingRefresh(sale: MutableState<SaleData>, soldId: MutableState<Long>) {
    // Prefers the item's own id and falls back to the sold id; nothing is fired when both are 0 or
    // less.
    val waitingId = if (sale.value.saleId > 0L) sale.value.saleId else soldId.value
    if (waitingId > 0L) {
        EventUtil.fireSticky("shenpi-waiting.shenpi", mapOf("id" to waitingId))
    }
}

private suspend fun loadFlows(book: MutableState<SaleBookInfo>, flows: MutableState<List<SaleFlowOption>>) {
    // Without a book or a signed-in user there are no flows to offer, so the list is emptied and
    // isApprer becomes false.
    if (book.value.bookId <= 0L || runtimeUserId() <= 0L) {
        flows.value = emptyList()
        return
    }
    runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(API_GET_FLOWS, mapOf("userId" to runtimeUserId(), "bookId" to book.value.bookId))
        }
    }.onSuccess { res ->
        if (res.responseStatus() == 200) flows.value = res["data"].asAnyList().mapNotNull { it.toSaleFlowOptionOrNull() }
    }.onFailure { e ->
        logger.error("[CustomerSoldSale] load flows failed", e.message)
    }
}

// Reads the route params into the page state; false (after a toast) when the book or customer is
// missing.
private fun readParams(
    params: Map<String, Any?>,
    restoredSale: SaleData?,
    book: MutableState<SaleBookInfo>,
    cstId: MutableState<Long>,
    soldId: MutableState<Long>,
    sale: MutableState<SaleData>,
    saleList: MutableState<List<SaleData>>,
    isAdd: MutableState<Boolean>,
): Boolean {
    // 参数可能包在 data 里，也可能直接平铺
    val data = params["data"].asMap() ?: params
    // Uses the nested "book" map when it has an id, otherwise the flat "bookId" and "bookRole"
    // keys.
    var routeBook = data["book"].toSaleBookInfo()
    if (routeBook.bookId <= 0L) {
        routeBook = routeBook.copy(bookId = data["bookId"].asLong(), bookRole = data["bookRole"].asString())
    }
    // cstId 优先，缺省回退到 customerId
    val routeCustomerId = data["cstId"].asLong(data["customerId"].asLong())
    if (routeBook.bookId <= 0L || routeCustomerId <= 0L) {
        Uni.showFailToast("页面参数错误")
        return false
    }
    // Normalized now so that a route item and a blank item have the same defaults as items edited
    // later.
    val routeSale = data["sale"].toSaleData().ensureDefaults(runtimeUserId())
    book.value = routeBook
    cstId.value = routeCustomerId
    // A missing soldId reads as 0, which later makes saving hand the item back locally instead of
    // posting it.
    soldId.value = data["soldId"].asLong()
    // A sale kept while a child page was open wins over the one in the route.
    sale.value = restoredSale ?: if (routeSale.hasMeaningfulRouteData()) routeSale else SaleData().ensureDefaults(runtimeUserId())
    // The sibling items are parsed and normalized the same way as the edited one.
    saleList.value = data["saleList"].asAnyList().map { it.toSaleData().ensureDefaults(runtimeUserId()) }
    // Without an "isAdd" flag, a positive soldId means edit mode; an existing sale id always does.
    isAdd.value = data["isAdd"].asBoolean(soldId.value <= 0L) && sale.value.saleId <= 0L
    return true
}

// Loads the sale's approval records on the IO dispatcher and stores them in the page state;
// clears them while loading, when the ids are not set yet, or on failure.
private suspend fun loadApprovalRecords(
    loading: MutableState<Boolean>,
    sale: MutableState<SaleData>,
    book: MutableState<SaleBookInfo>,
    records: MutableState<List<SaleApprovalRecord>>,
) {
    // Unsaved items and missing books have no records, so the list is emptied instead of
    // requested.
    if (loading.value || sale.value.saleId <= 0L || book.value.bookId <= 0L) {
        records.value = emptyList()
        return
    }
    // The item id is sent as "id", together with a fixed type of 1.
    val payload = mapOf(
        "bookId" to book.value.bookId,
        "id" to sale.value.saleId,
        "type" to 1L,
    )
    val resp = runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("customer/sold/get/apprRecords", payload)
        }
    }
    resp.onSuccess { map ->
        val list = if (map.responseStatus() == 200) {
            asAnyList(map["data"]).map { it.toSaleApprovalRecord() }
        } else emptyList()
        records.value = list
    }.onFailure {
        logger.error("[CustomerSoldSale] load approval records failed", it.message)
        records.value = emptyList()
    }
}

// Loads the sale's approval timeline on the IO dispatcher and stores it in the page state;
// clears it while loading, when the ids are not set yet, or on failure.
private suspend fun loadTimelineRecords(
    loading: MutableState<Boolean>,
    sale: MutableState<SaleData>,
    book: MutableState<SaleBookInfo>,
    records: MutableState<List<ApprTimelineFlow>>,
) {
    if (loading.value || sale.value.saleId <= 0L || book.value.bookId <= 0L) {
        records.value = emptyList()
        return
    }
    // Same request shape as the approval records; only the endpoint and the mapping differ.
    val payload = mapOf(
        "bookId" to book.value.bookId,
        "id" to sale.value.saleId,
        "type" to 1L,
    )
    val resp = runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("customer/sold/get/apprRecords/v2", payload)
        }
    }
    resp.onSuccess { map ->
        val list = if (map.responseStatus() == 200) {
            // Each timeline entry becomes one flow block, which the page draws in list order.
            asAnyList(map["data"]).map { it.toTimelineFlow() }
        } else emptyList()
        records.value = list
    }.onFailure {
        logger.error("[CustomerSoldSale] load timeline records failed", it.message)
        records.value = emptyList()
    }
}

internal fun applySelectedItem(sale: MutableState<SaleData>, result: Any?) {
    // A result that is not map-like is read as an empty map, so nothing changes.
    val data = result.asMap() ?: emptyMap()
    // Example: {"name": " 配件 "} has no itemName, so it falls back to name and gives "配件" after the
    // trim. A blank result leaves the current name alone.
    val name = data["itemName"].asString(data["name"].asString(data["value"].asString())).trim()
    if (name.isNotBlank()) {
        updateSale(sale) { it.copy(name = name) }
    }
}

private fun openItemSelector(
    focusManager: FocusManager,
    event: String,
    sale: MutableState<SaleData>,
    book: MutableState<SaleBookInfo>,
    selectEvent: State<(String, Map<String, Any?>) -> Unit>,
) {
    // Focus and keyboard are cleared before any toast or navigation, so the field does not keep
    // focus behind the child page.
    focusManager.clearFocus()
    Uni.hideKeyboard()
    if (!canEdit(sale)) {
        showEditBlocked(sale)
        return
    }
    // Any nonzero id counts as saved, and saved items keep their name.
    if (sale.value.saleId != 0L) {
        Uni.showToast("已保存项目不能再变更名称，如果是记错了请删除后重新记账")
        return
    }
    // The callback id doubles as the event name, so the chosen item comes back through the
    // subscription or the sticky event read on reload.
    navigateChild(
        event,
        sale,
        selectEvent,
        "pages/book/common/custom/items",
        mapOf(
            "title" to "选择收入项目",
            "type" to "soldSale",
            "event" to event,
            "callbackId" to event,
            "book" to book.value.toRouteMap(),
            "curItem" to sale.value.name,
            "curItemId" to 0,
            "contains" to ""
        )
    )
}

private fun onPriceChange(sale: MutableState<SaleData>, value: String) {
    if (!canEdit(sale)) return
    // Price keeps at most two decimals, and the total is recalculated from the new price and the
    // current count.
    val cleaned = value.cleanDecimal(2)
    updateSale(sale) { it.copy(price = cleaned).recalculateAmount() }
}

private fun onCountChange(sale: MutableState<SaleData>, value: String) {
    if (!canEdit(sale)) return
    // Count keeps one decimal. Example: price 1200 and count "2.5" give a total value of "3000"
    // shown as "3,000".
    val cleaned = value.cleanDecimal(1)
    updateSale(sale) { it.copy(count = cleaned).recalculateAmount() }
}

private fun onAmountChange(sale: MutableState<SaleData>, value: String) {
    if (!canEdit(sale)) return
    // The total can be typed directly. Price and count are left as they are, so the total holds
    // until one of them is edited again.
    val cleaned = value.cleanDecimal(2)
    val amount = cleaned.asDouble()
    updateSale(sale) {
        it.copy(
            allMoney = SaleMoneyInfo(
                name = if (amount > 0) formatAmount(amount) else "0",
                value = if (amount > 0) cleaned else ""
            )
        ).resetApprovalWhenNoAmount()
    }
}

private fun toggleApproval(
    focusManager: FocusManager,
    approvalManager: ApprFlowController,
    sale: MutableState<SaleData>,
    scope: CoroutineScope,
    loadFlowAndRecords: suspend () -> Unit,
    book: MutableState<SaleBookInfo>,
) {
    focusManager.clearFocus()
    Uni.hideKeyboard()
    // The checks run in order: an amount is needed, then ownership, then the item's approval
    // state.
    if (!hasAmount(sale)) {
        Uni.showToast("请输入总金额")
        return
    }
    // Only the owner may apply for or withdraw the request; the toast wording depends on whether
    // the item is already in approval.
    if (sale.value.ownerId != runtimeUserId().toString()) {
        Uni.showToast(if (isAppring(sale)) "只允许原记账人撤销申请报销" else "只允许原记账人申请报销")
        return
    }
    // A saved pending item is withdrawn only after confirmation, by running the repeal action in a
    // coroutine.
    if (isAppring(sale)) {
        if (!isApplier(sale)) {
            Uni.showFailToast("等待审批中，无法修改")
            return
        }
        Uni.showModal(
            title = "提示",
            content = "等待审批中，确定撤销申请报销吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定"
        ) { res ->
            if (res.confirm) {
                scope.launch { loadFlowAndRecords() }
            }
        }
        return
    }
    // Pending only locally, never saved: switching it off clears the chosen flow without a
    // request.
    if (sale.value.approval.status == "待审批") {
        updateSale(sale) {
            it.copy(
                approval = it.approval.copy(status = "未申请", flowId = 0L, flowName = "")
            )
        }
        return
    }
    // The picker opens with the current flow id, so it can preselect an earlier choice. Only the
    // picker's confirm marks the item pending.
    approvalManager.show(
        ApprFlowShowOptions(
            type = 0,
            bookId = book.value.bookId.toInt(),
            userId = runtimeUserId().toInt(),
            flowId = sale.value.approval.flowId.toInt(),
            onConfirm = { flow ->
                updateSale(sale) {
                    it.copy(
                        approval = it.approval.copy(
                            status = "待审批",
                            flowId = flow.flowId.toLong(),
                            flowName = flow.flowName,
                            createTime = currentDateTime()
                        ),
                        // Keep an earlier real approval status, otherwise mark it as pending.
                        lastApproval = it.lastApproval.ifBlank { "未申请" }.takeIf { it != "未申请" } ?: "待审批"
                    )
                }
            }
        )
    )
}

private suspend fun reloadFlowAndRecords(
    loading: MutableState<Boolean>,
    book: MutableState<SaleBookInfo>,
    flows: MutableState<List<SaleFlowOption>>,
    reloading: MutableState<Boolean>,
    sale: MutableState<SaleData>,
    approvals: MutableState<List<SaleApprovalRecord>>,
    flowOps: MutableState<List<ApprTimelineFlow>>,
) {
    // The flag is reset in finally, so the loading text goes away even if a loader throws or the
    // coroutine is cancelled.
    loading.value = true
    try {
        // The loads run one after another. Flows come first, so isApprer can use them while the
        // records load.
        loadFlows(book, flows)
        loadApprovalRecords(reloading, sale, book, approvals)
        loadTimelineRecords(reloading, sale, book, flowOps)
    } finally {
        loading.value = false
    }
}

private fun saveRemote(
    scope: CoroutineScope,
    isAdd: MutableState<Boolean>,
    soldId: MutableState<Long>,
    cstId: MutableState<Long>,
    book: MutableState<SaleBookInfo>,
    sale: MutableState<SaleData>,
    itemCallbackId: String,
    latestOnBack: State<() -> Unit>
) {
    // The add or modify endpoint is chosen from the page mode, not from whether the item has an
    // id.
    val api = if (isAdd.value) "customer/sold/addSale" else "customer/sold/modifySale"
    scope.launch {
        try {
            Uni.showLoading("请稍候...")
            // The server gets the item as a one-element saleList, together with the sold record,
            // customer, user and book ids.
            val request = mapOf(
                "soldId" to soldId.value,
                "cstId" to cstId.value,
                "userId" to runtimeUserId(),
                "bookId" to book.value.bookId,
                "saleList" to listOf(sale.value.toPayload())
            )
            val response = withContext(Dispatchers.IO) { requestRemoteSave(api, request) }
            // The loading indicator is hidden before the status check, so every path after this
            // point runs without it.
            Uni.hideLoading()
            if (response.responseStatus() != 200) {
                Uni.showFailToast(response.responseMsg("保存失败"))
                return@launch
            }

            // A positive id in "data" is stored on the item before the update event fires, so the
            // parent receives the saved id.
            val newSaleId = response["data"].asLong()
            if (newSaleId > 0L) {
                updateSale(sale) { data ->
                    data.copy(saleId = newSaleId)
                }
            }

            Uni.showSuccessToast(if (isAdd.value) "保存成功" else "修改成功")
            emitSaleUpdated(sale, soldId, if (isAdd.value) "新增" else "修改")
            // The page closes only after a successful save. On failure it stays open with the
            // edits intact.
            finishPage(itemCallbackId, latestOnBack)
        } catch (error: Exception) {
            Uni.hideLoading()
            logger.error("[CustomerSoldSale] save failed", error.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun onSaveTap(
    manager: FocusManager,
    sale: MutableState<SaleData>,
    soldId: MutableState<Long>,
    isAdd: MutableState<Boolean>,
    itemCallbackId: String,
    latestOnBack: State<() -> Unit>,
    scope: CoroutineScope,
    cstId: MutableState<Long>,
    book: MutableState<SaleBookInfo>
) {
    manager.clearFocus()
    Uni.hideKeyboard()
    // A tap that the guard rejects does nothing. The guard gets a 3000 window and a key tied to
    // this save.
    if (!Uni.guardClick(3000, "customer_sold_sale_save")) return

    // A saved item in approval cannot be saved again, which matches the edit lock.
    if (isAppring(sale)) {
        Uni.showFailToast("等待审批中，无法修改")
        return
    }
    // An item that has never been submitted gets a fresh approval creation time on each save.
    if (sale.value.lastApproval == "未申请") {
        updateSale(sale) { data ->
            data.copy(
                approval = data.approval.copy(createTime = currentDateTime())
            )
        }
    }
    // Without a sold record there is nothing to post yet, so the item goes back to the parent
    // through the sticky event and the page closes; the bottom button reads "确定" in this case.
    if (soldId.value <= 0L) {
        emitSaleUpdated(sale, soldId, if (isAdd.value) "新增" else "修改")
        finishPage(itemCallbackId, latestOnBack)
        return
    }
    saveRemote(scope, isAdd, soldId, cstId, book, sale, itemCallbackId, latestOnBack)
}

private fun confirmDeleteSale(
    isDeletable: MutableState<Boolean>,
    sale: MutableState<SaleData>,
    flowOptions: MutableState<List<SaleFlowOption>>,
    scope: CoroutineScope,
    itemCallbackId: String,
    latestOnBack: State<() -> Unit>,
    soldId: MutableState<Long>,
    cstId: MutableState<Long>,
    book: MutableState<SaleBookInfo>
) {
    // Checked again here because the nav bar's click can fire with the delete text blank.
    if (!canShowDeleteAction(sale, flowOptions)) return
    Uni.showModal(
        title = "提示",
        content = "确定删除${sale.value.name}吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm == true) {
            // The deletion itself is done by the suspend overload of the same name, which gets the
            // mode state as its first argument.
            scope.launch {
                confirmDeleteSale(isDeletable, itemCallbackId, latestOnBack, sale, soldId, cstId, book)
            }
        }
    }
}

private fun handleApproval(
    sale: MutableState<SaleData>,
    flowOptions: MutableState<List<SaleFlowOption>>,
    soldId: MutableState<Long>,
    scope: CoroutineScope,
    cstId: MutableState<Long>,
    book: MutableState<SaleBookInfo>,
    itemCallbackId: String,
    latestOnBack: State<() -> Unit>,
    tip: String
) {
    // The permission toast comes before the id check, so a non-approver never sees the data error.
    if (!isApprer(sale, flowOptions)) {
        Uni.showToast("您暂无审批权限")
        return
    }
    // Approval needs both a saved item and a sold record id.
    if (sale.value.saleId <= 0L || soldId.value <= 0L) {
        Uni.showFailToast("审批数据异常")
        return
    }

    Uni.showModal(
        title = "提示",
        content = "确定${tip}吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm == true) {
            scope.launch {
                submitApproval(tip, soldId, cstId, book, sale, itemCallbackId, latestOnBack)
            }
        }
    }
}

/** Withdraws the current submitted approval back to the unapplied state. */
private suspend fun repealApproval(
    sale: MutableState<SaleData>,
    soldId: MutableState<Long>,
    cstId: MutableState<Long>,
    bookInfo: MutableState<SaleBookInfo>,
    pageCode: String,
    finish: State<() -> Unit>
) {
    // Does nothing unless the saved item is in approval, and only the applier may withdraw.
    if (!isAppring(sale)) return
    if (!isApplier(sale)) {
        Uni.showToast("只允许原记账人撤销申请报销")
        return
    }
    // A sale that was never saved on the server is only reset locally.
    if (soldId.value <= 0L || sale.value.saleId <= 0L) {
        updateSale(sale) { it.copy(approval = it.approval.copy(status = "未申请")) }
        return
    }
    try {
        Uni.showLoading("正在撤销")
        // The same shape as the save request, plus the type of 1 that the record loaders also
        // send.
        val payload = mapOf(
            "soldId" to soldId.value,
            "cstId" to cstId.value,
            "userId" to runtimeUserId(),
            "bookId" to bookInfo.value.bookId,
            "type" to 1,
            "saleList" to listOf(sale.value.toPayload())
        )
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("customer/sold/repealAppr", payload)
        }
        Uni.hideLoading()
        if (response.responseStatus() != 200) {
            Uni.showFailToast(response.responseMsg("撤销失败"))
            return
        }
        // The local status is updated before the event is fired, so the emitted payload already
        // reads "未申请".
        updateSale(sale) { it.copy(approval = it.approval.copy(status = "未申请")) }
        Uni.showSuccessToast("撤销成功")
        emitSaleUpdated(sale, soldId, "审批")
        finishPage(pageCode, finish)
    } catch (exception: CancellationException) {
        Uni.hideLoading()
        throw exception
    } catch (exception: Exception) {
        Uni.hideLoading()
        logger.error("[CustomerSoldSale] rescind approval failed", exception.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/** Opens the image picker and uploads the selected photos. */
private fun chooseImages(
    focusManager: FocusManager,
    sale: MutableState<SaleData>,
    scope: CoroutineScope
) {
    focusManager.clearFocus()
    Uni.hideKeyboard()
    if (!canEdit(sale)) {
        showEditBlocked(sale)
        return
    }
    // Example: with 3 photos the picker is limited to 2; with 5 or more it does not open.
    val remaining = 5 - sale.value.imgList.size
    if (remaining <= 0) {
        Uni.showToast("最多上传5张照片")
        return
    }
    Uni.chooseImage(remaining) { paths ->
        if (paths.isNotEmpty()) {
            // Upload runs in the page scope and is skipped when the picker returns no paths.
            scope.launch { chooseImagesUpload(paths, sale) }
        }
    }
}

/** Removes a photo after the user confirms the deletion. */
private fun deleteImage(sale: MutableState<SaleData>, index: Int) {
    if (!canEdit(sale)) {
        showEditBlocked(sale)
        return
    }
    // The index is checked before the modal, and the removal then filters the list as it is when
    // the user confirms.
    if (index !in sale.value.imgList.indices) return
    Uni.showModal(
        title = "提示",
        content = "确定删除这张照片吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm) {
            updateSale(sale) { current ->
                current.copy(imgList = current.imgList.filterIndexed { itemIndex, _ -> itemIndex != index })
            }
        }
    }
}

/** Opens the image preview page for a photo in the list. */
private fun previewImage(
    sale: MutableState<SaleData>,
    pageCode: String,
    navigate: State<(String, Map<String, Any?>) -> Unit>,
    index: Int
) {
    // An out-of-range index, for example from a stale click, is ignored.
    if (index !in sale.value.imgList.indices) return
    // The current item is stored before the preview opens, so edits survive the round trip. The
    // preview gets the full URLs, the tapped index and both delete flags set to false.
    navigateChild(
        pageCode,
        sale,
        navigate,
        "pages/common/image_preview/image_preview",
        mapOf(
            "data" to mapOf(
                "urls" to sale.value.imgList,
                "index" to index,
                "callbackId" to "",
                "delAuth" to false,
                "showDelete" to false
            )
        )
    )
}

// carry a delete badge while editing, and an upload tile is shown while
// there are fewer than five images.
@Composable
private fun SaleImageStrip(
    images: List<String>,
    canEdit: Boolean,
    onChoose: () -> Unit,
    onDelete: (index: Int) -> Unit,
    onPreview: (index: Int) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(65.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 7.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Thumbnails load the styled URL from thumbUrl, while preview uses the original URLs from
        // the item.
        images.forEachIndexed { index, url ->
            Box(Modifier.padding(end = 8.dp).size(50.dp), contentAlignment = Alignment.TopStart) {
                AsyncImage(
                    model = thumbUrl(url),
                    contentDescription = null,
                    modifier = Modifier
                        .matchParentSize()
                        .clip(RoundedCornerShape(4.dp))
                        .clickable { onPreview(index) },
                    contentScale = ContentScale.Fit,
                )
                // The delete badge sits in the top-right corner of each tile and is drawn only
                // while editing is allowed.
                if (canEdit) {
                    Image(
                        painter = painterResource(R.drawable.delete_red),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(17.dp)
                            .clickable { onDelete(index) },
                    )
                }
            }
        }
        // The upload tile is hidden once there are five images.
        if (images.size < 5) {
            Image(
                painter = painterResource(R.drawable.upload_img),
                contentDescription = null,
                modifier = Modifier
                    .size(50.dp)
                    .clickable { onChoose() },
            )
        }
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/**
 * 可点击展示项行。
 */
@Composable
private fun SaleClickableRow(
    title: String,
    value: String,
    valueColorRes: Int,
    showArrow: Boolean,
    onClick: () -> Unit
) {
    // The wrapper is rebuilt only when the onClick instance changes.
    val onRowClick = remember(onClick) {
        {
            onClick()
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onRowClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SaleRowTitle(title)
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterEnd
        ) {
            val displayValue = value.ifBlank { "请选择" }
            // A blank value shows the grey "请选择" prompt; otherwise the caller's color is used.
            val valueColor = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else valueColorRes)
            Text(
                text = displayValue,
                color = valueColor,
                fontSize = getDisplayService().getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
        if (showArrow) {
            // The icon glyph is drawn when showArrow is set; otherwise a 15dp spacer keeps the
            // same end margin.
            Icon(
                "\uEAC3",
                12f,
                colorResource(R.color.color_000000),
                modifier = Modifier.padding(start = 8.dp, end = 15.dp)
            )
        } else {
            Spacer(modifier = Modifier.width(15.dp))
        }
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

/**
 * 可输入展示项行。
 */
@Composable
private fun SaleEditableRow(
    title: String,
    value: String,
    placeholder: String,
    enabled: Boolean,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit
) {
    val onDisabledRowClick = remember(onDisabledClick) {
        {
            onDisabledClick()
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(enabled = !enabled, onClick = onDisabledRowClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SaleRowTitle(title)
        Spacer(modifier = Modifier.weight(1f))
        val keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
        val textStyle = TextStyle(
            color = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_333333),
            fontSize = getDisplayService().getFontSize(19f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
        // The field is fixed at 216dp and right-aligned, so values end at the same edge on every
        // row.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .width(216.dp)
                .padding(end = 15.dp),
            enabled = enabled,
            singleLine = true,
            keyboardOptions = keyboardOptions,
            textStyle = textStyle,
            decorationBox = { innerTextField ->
                saleEditableRowDecoration(
                    value = value,
                    placeholder = placeholder,
                    inner = innerTextField
                )
            }
        )
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

/**
 * 构建输入框装饰层
 * 在占位状态下显示淡色文本，否则交给内部输入控件绘制
 */
@Composable
private fun saleEditableRowDecoration(
    value: String,
    placeholder: String,
    inner: @Composable () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.CenterEnd
    ) {
        // isBlank is also true for whitespace-only text, so a value of spaces still shows the
        // placeholder. The inner field is always composed so the cursor and typed text appear.
        if (value.isBlank()) {
            Text(
                text = placeholder,
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 1,
                softWrap = false
            )
        }
        inner()
    }
}

/**
 * Variant without an enabled flag that always uses the decimal keyboard and red text. The optional
 * operation is drawn after the field inside the row's scope.
 */
@Composable
private fun SaleEditableRow(
    title: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    operation: (@Composable RowScope.() -> Unit)? = null,
) {
    Column(modifier = Modifier.padding(start = 15.dp, end = 15.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .height(55.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SaleRowTitle(title)
            // With an operation present, a weighted spacer splits the free width with the field.
            if (operation != null) {
                Spacer(modifier = Modifier.weight(1f))
            }
            BasicTextField(
                modifier = Modifier.weight(1f),
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = TextStyle(
                    color = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_C40000),
                    fontSize = displayService.getFontSize(19f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                ),
                decorationBox = { inner ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        if (value.isBlank()) {
                            Text(
                                text = placeholder,
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(19f).sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        inner()
                    }
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                ),
            )
            operation?.invoke(this)
        }
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}

@Composable
private fun SaleMoneyInputRow(
    title: String,
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            // The row only reacts to taps while the input field is disabled.
            .clickable(
                enabled = !enabled,
                onClick = { onDisabledClick() },
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SaleRowTitle(title)
        Spacer(modifier = Modifier.weight(1f))
        // A fixed 150dp field leaves room for the "元" suffix after it.
        BasicTextField(
            modifier = Modifier.width(150.dp),
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(
                color = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_C40000),
                fontSize = displayService.getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
            ),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    if (value.isBlank()) {
                        Text(
                            text = "请输入",
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(19f).sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    inner()
                }
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
            ),
        )
        Text(
            text = "元",
            modifier = Modifier.padding(start = 10.dp, end = 15.dp),
            color = colorResource(R.color.color_C40000),
            fontSize = displayService.getFontSize(19f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

@Composable
private fun SaleRowTitle(title: String) {
    // The fixed 115dp title width, padding included, lines up the fields of every row.
    Text(
        text = title,
        fontSize = displayService.getFontSize(19f).sp,
        color = colorResource(R.color.color_000000),
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .width(115.dp)
            .padding(start = 15.dp)
    )
}

@Composable
private fun ApprovalMask(
    recheck: Boolean,
    onClick: () -> Unit,
) {
    // The white fill at 32% alpha dims the form without hiding it, and the clickable takes taps
    // that would reach the fields under it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                color = colorResource(R.color.color_FFFFFF).copy(alpha = .32f)
            )
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // recheck chooses between the two approval stamps.
        Image(
            painter = painterResource(if (recheck) R.drawable.approval2 else R.drawable.approval),
            contentDescription = null,
            modifier = Modifier
                .size(80.dp),
        )
    }
}

// The approval block of the Sale screen: the approval status row, the reply
// text area and the approved record.
@Composable
private fun SaleApprovalBlock(
    data: SaleData,
    hasAmount: Boolean,
    canEdit: Boolean,
    isApprer: Boolean,
    approvedRecord: SaleApprovalRecord?,
    onToggle: () -> Unit,
    onReplyChange: (String) -> Unit,
    onBlockedClick: () -> Unit,
) {
    // The block is hidden while there is no positive total, since an approval needs an amount.
    if (!hasAmount) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The toggle row is gone once the item is approved. While the item is pending the row
        // stays clickable even though editing is locked, so the owner can withdraw.
        if (data.approval.status != "已同意") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(55.dp)
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable { if (canEdit || data.approval.status == "待审批") onToggle() else onBlockedClick() },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(painter = painterResource(R.drawable.approval_icon), contentDescription = null, modifier = Modifier.padding(start = 15.dp).size(15.dp))
                Text("申请报销", modifier = Modifier.padding(start = 8.dp), color = colorResource(R.color.color_333333), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.weight(1f))
                // The toggle image reads as on only for "待审批".
                Image(painter = painterResource(if (data.approval.status == "待审批") R.drawable.toggle2 else R.drawable.toggle1), contentDescription = null, modifier = Modifier.padding(end = 15.dp).width(38.dp).height(23.dp))
            }
            HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        }
        // Only the current approver of a pending item gets the reply box, which writes into
        // approval.reply.
        if (data.approval.status == "待审批" && isApprer) {
            SaleTextArea(data.approval.reply, "审批人备注", true, onReplyChange, Modifier.padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 10.dp))
        }
        // The approved card needs both the approved status and at least one loaded record.
        if (data.approval.status == "已同意" && approvedRecord != null) {
            SaleApprovedRecord(approvedRecord)
        }
    }
}

@Composable
private fun SaleApprovedRecord(record: SaleApprovalRecord) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Blank remarks and replies show "无" instead of an empty box.
            SaleInfoBox("申请人备注：${record.remarks.ifBlank { "无" }}")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "审批人 ${record.handleTime}",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp,
                )
                Spacer(modifier = Modifier.weight(1f))
                // The portrait frame and its spacing are drawn only when there is a portrait URL.
                if (record.approver.portrait.isNotBlank()) {
                    Box(
                        modifier = Modifier.size(26.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.portrait_bg),
                            contentDescription = null,
                            modifier = Modifier.matchParentSize(),
                        )
                        AsyncImage(
                            model = record.approver.portrait,
                            contentDescription = null,
                            modifier = Modifier
                                .size(23.dp)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(
                    text = record.approver.name.ifBlank { "审批人" },
                    color = colorResource(R.color.color_606060),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            SaleInfoBox("审批人备注：${record.reply.ifBlank { "无" }}")
        }
        // Seal drawn over the top of the card
        Image(
            painter = painterResource(R.drawable.baoxiao_seal),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 18.dp)
                .size(75.dp),
        )
    }
}

@Composable
private fun SaleInfoBox(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
            .padding(horizontal = 8.dp, vertical = 8.dp),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = displayService.getFontSize(13f).sp,
    )
}

@Composable
private fun SaleRemarksBlock(
    value: String,
    canEdit: Boolean,
    onValueChange: (String) -> Unit,
    onBlockedClick: () -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 10.dp)
            // The block only reacts to clicks while editing is not allowed.
            .clickable(enabled = !canEdit, onClick = onBlockedClick)
    ) {
        SaleTextArea(
            value = value,
            placeholder = "请输入备注信息",
            enabled = canEdit,
            onValueChange = onValueChange
        )
    }
}

@Composable
private fun SaleTextArea(
    value: String,
    placeholder: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The field grows from a 60dp minimum as lines are added. The grey rounded background is drawn
    // by the decoration, so the placeholder and the text share its padding.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp),
        enabled = enabled,
        textStyle = TextStyle(
            color = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_333333),
            fontSize = getDisplayService().getFontSize(14f).sp
        ),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp)
                    .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(3.dp))
                    .padding(8.dp)
            ) {
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                }
                inner()
            }
        }
    )
}

// Bottom bar of the sale screen: refuse/agree buttons for approvers, otherwise a
// confirm/save button whose color reflects whether the record can be edited.
@Composable
private fun SaleBottomBar(
    isApprover: Boolean,
    canEdit: Boolean,
    soldId: Long,
    onRefuse: () -> Unit,
    onPass: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .border(
                BorderStroke(0.5.dp, colorResource(id = R.color.color_DCDCDC))
            )
            .navigationBarsPadding()
            .padding(start = 15.dp, end = 15.dp, top = 6.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Approvers get refuse and agree buttons; everyone else gets the single save button.
        if (isApprover) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .width(100.dp)
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(color = colorResource(id = R.color.color_C4C4C4))
                        .clickable { onRefuse() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "拒绝",
                        color = colorResource(id = R.color.color_save_text),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(color = colorResource(id = R.color.color_C40000))
                        .clickable { onPass() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "同意",
                        color = colorResource(id = R.color.color_save_text),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        } else {
            // The grey color only reflects the lock. The button stays clickable, and onSaveTap
            // then shows the blocked toast.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(
                        color = colorResource(
                            id = if (canEdit) R.color.color_C40000 else R.color.color_A9A9A9
                        )
                    )
                    .clickable { onSave() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (soldId == 0L) "确定" else "保存",
                    color = colorResource(id = R.color.color_save_text),
                    fontSize = getDisplayService().getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

}

private fun SaleData.ensureDefaults(userId: Long): SaleData {
    // An amount of exactly "0" is treated as no amount at all
    val amountText = allMoney.value.trim()
    // Both checks trim, so " 0 " also becomes empty, while "0.0" is kept.
    val normalizedAmount = if (amountText == "0") "" else allMoney.value.trim()
    return copy(
        ownerId = ownerId.ifBlank { if (userId > 0) userId.toString() else "" },
        name = name.ifBlank { "其他收入" },
        count = count.ifBlank { "1" },
        approval = approval.copy(
            status = when {
                // No amount means nothing to approve, so any status is reset to "未申请".
                normalizedAmount.isBlank() -> "未申请"
                approval.status.isBlank() -> "未申请"
                else -> approval.status
            },
            createTime = approval.createTime.ifBlank { currentDateTime() },
        ),
        date = date.ifBlank { currentDate() },
        allMoney = allMoney.copy(
            value = normalizedAmount,
            name = if (normalizedAmount.isBlank()) {
                "0"
            } else {
                // A missing display name is formatted from the amount. Example: value "3000" gives
                // "3,000".
                allMoney.name.ifBlank { normalizedAmount.asDouble().formatAmount() }
            },
        ),
        lastApproval = lastApproval.ifBlank { "未申请" },
    )
}

private fun SaleData.hasMeaningfulRouteData(): Boolean =
    saleId > 0L ||
        name.isNotBlank() ||
        price.isNotBlank() ||
        type.isNotBlank() ||
        allMoney.value.isNotBlank()

private fun SaleData.recalculateAmount(): SaleData {
    val price = price.asDouble()
    val count = count.asDouble()
    // Both factors must be positive. Example: price "12.34" and count "3" give 37.02, stored as
    // "37.02"; a blank price gives 0 and clears the total.
    val result = if (price > 0.0 && count > 0.0) price * count else 0.0
    return if (result <= 0.0) {
        copy(allMoney = SaleMoneyInfo())
    } else {
        copy(
            allMoney = SaleMoneyInfo(
                name = result.formatAmount(),
                value = result.normalizeNumberText(2),
            )
        )
    }.resetApprovalWhenNoAmount()
}

/**
 * Runs after every amount change, so losing the amount also drops the chosen flow, the recheck
 * state, the reply and the remarks.
 */
private fun SaleData.resetApprovalWhenNoAmount(): SaleData =
    if (allMoney.value.asDouble() > 0.0) {
        this
    } else {
        copy(
            approval = approval.copy(
                status = "未申请",
                flowId = 0L,
                flowName = "",
                recheck = false,
                recheckStep = 1,
                reply = "",
                remarks = "",
            ),
            lastApproval = "未申请",
        )
    }

/**
 * Prefers "code" over "status". A response with neither reads as 0 and takes the failure path.
 */
internal fun Map<String, Any?>.responseStatus(): Int = (this["code"] ?: this["status"]).asInt()

/**
 * A missing or blank message falls back to the caller's text.
 */
internal fun Map<String, Any?>.responseMsg(fallback: String): String =
    this["msg"].asString().ifBlank { fallback }

/**
 * Uses the same keys that toSaleData reads, so an emitted item can be parsed again by a parent or
 * by this page.
 */
internal fun SaleData.toPayload(): Map<String, Any?> = mapOf(
    "saleId" to saleId,
    "ownerId" to ownerId,
    "owner" to owner,
    "name" to name,
    "type" to type,
    "price" to price,
    "count" to count,
    "allMoney" to mapOf(
        "name" to allMoney.name,
        "value" to allMoney.value,
    ),
    "date" to date,
    "remarks" to remarks,
    "imgList" to imgList,
    "approval" to approval.toPayload(),
    "lastApproval" to lastApproval,
    "createTime" to createTime,
)

private fun SaleApprovalInfo.toPayload(): Map<String, Any?> = mapOf(
    "status" to status,
    "flowId" to flowId,
    "flowName" to flowName,
    "recheck" to recheck,
    "recheckStep" to recheckStep,
    "persons" to persons.map { it.toPayload() },
    "person1" to person1.toPayload(),
    "person2" to person2.toPayload(),
    "person3" to person3.toPayload(),
    "reply" to reply,
    "remarks" to remarks,
    "createTime" to createTime,
)

private fun SaleApprovalPerson.toPayload(): Map<String, Any?> = mapOf(
    "name" to name,
    "userId" to userId,
    "portrait" to portrait,
)

/**
 * Passed to the item selector as the nested "book" map, which readParams-style parsing reads back
 * by these keys.
 */
private fun SaleBookInfo.toRouteMap(): Map<String, Any?> = mapOf(
    "bookId" to bookId,
    "bookRole" to bookRole,
    "managerRole" to managerRole,
    "customItem" to customItem,
)

private fun Any?.toSaleBookInfo(): SaleBookInfo {
    // A value that is not map-like gives an empty book with id 0, which readParams rejects unless
    // the flat keys fill it.
    val map = asMap() ?: return SaleBookInfo()
    return SaleBookInfo(
        bookId = map["bookId"].asLong(),
        bookRole = map["bookRole"].asString(),
        managerRole = map["managerRole"].asBoolean(),
        customItem = map["customItem"].asBoolean(),
    )
}

private fun Any?.toSaleData(): SaleData {
    val map = asMap() ?: return SaleData()
    val valueMap = map["allMoney"].asMap()
    // Money text is cleaned before use. Example: "1,234.5" becomes "1234.5", giving name "1,234.5"
    // and value "1234.5".
    val moneyValue = valueMap?.get("value").asString().cleanDecimal(2)
    val amount = moneyValue.asDouble()
    return SaleData(
        saleId = map["saleId"].asLong(),
        ownerId = map["ownerId"].asString().trim(),
        owner = map["owner"].asString().trim(),
        name = map["name"].asString().trim().ifBlank { "其他收入" },
        type = map["type"].asString().trim(),
        price = map["price"].asString().cleanDecimal(2),
        count = map["count"].asString().cleanDecimal(1).ifBlank { "1" },
        allMoney = SaleMoneyInfo(
            name = if (moneyValue.isBlank()) "0" else amount.formatAmount(),
            value = if (amount > 0.0) amount.normalizeNumberText(2) else "",
        ),
        date = map["date"].asString().trim(),
        remarks = map["remarks"].asString(),
        imgList = map["imgList"].asStringList(),
        approval = map["approval"].asMap().toSaleApprovalInfo(),
        lastApproval = map["lastApproval"].asString("未申请").ifBlank {
            "未申请"
        },
        createTime = map["createTime"].asString().trim(),
        savedStatus = map["approval"].asMap().toSaleApprovalInfo().status,
    )
}

private fun Map<String, Any?>?.toSaleApprovalInfo(): SaleApprovalInfo {
    if (this == null) return SaleApprovalInfo()
    return SaleApprovalInfo(
        status = get("status").asString("未申请").ifBlank { "未申请" },
        flowId = get("flowId").asLong(),
        flowName = get("flowName").asString().trim(),
        recheck = get("recheck").asBoolean(),
        recheckStep = get("recheckStep").asInt().takeIf { it > 0 } ?: 1,
        persons = get("persons").asAnyList().map { it.toSaleApprovalPerson() },
        person1 = get("person1").toSaleApprovalPerson(),
        person2 = get("person2").toSaleApprovalPerson(),
        person3 = get("person3").toSaleApprovalPerson(),
        reply = get("reply").asString(),
        remarks = get("remarks").asString(),
        createTime = get("createTime").asString().trim(),
    )
}

private fun Any?.toSaleApprovalPerson(): SaleApprovalPerson {
    val map = asMap()
    return SaleApprovalPerson(
        name = map?.get("name").asString().trim(),
        userId = map?.get("userId").asString().trim(),
        portrait = map?.get("portrait").asString().trim(),
    )
}

private fun Any?.toSaleApprovalRecord(): SaleApprovalRecord {
    val map = asMap()
    // Approvers in records carry only a name and a portrait; the user id stays at its default.
    val approver = map?.get("approver").asMap()
    return SaleApprovalRecord(
        status = map?.get("status").asString(),
        remarks = map?.get("remarks").asString(),
        reply = map?.get("reply").asString(),
        handleTime = map?.get("handleTime").asString(),
        approver = SaleApprovalPerson(
            name = approver?.get("name").asString(),
            portrait = approver?.get("portrait").asString(),
        ),
    )
}

private fun Any?.toSaleFlowOptionOrNull(): SaleFlowOption? {
    // Returns null for entries that are not maps, so loadFlows can drop them with mapNotNull.
    val map = asMap() ?: return null
    return SaleFlowOption(
        id = map["id"].asLong(),
        flowId = map["flowId"].asLong(),
        flowName = map["flowName"].asString().trim(),
        level1 = map["level1"].toSaleFlowLevel(),
        level2 = map["level2"].toSaleFlowLevel(),
        level3 = map["level3"].toSaleFlowLevel(),
    )
}

private fun Any?.toSaleFlowLevel(): SaleFlowLevel? {
    // A missing level becomes null, which isApprer treats as having no approvers.
    val map = asMap() ?: return null
    return SaleFlowLevel(
        persons = map["persons"].asAnyList().map {
            // Only the user id of each approver is kept, trimmed, since isApprer compares nothing
            // else.
            SaleFlowPerson(userId = it.asMap()?.get("userId").asString().trim())
        },
    )
}

/**
 * Missing fields fall back to 0, empty text, false or an empty list, so one bad entry still shows
 * as a block.
 */
private fun Any?.toTimelineFlow(): ApprTimelineFlow {
    val map = asMap()
    return ApprTimelineFlow(
        flowId = map?.get("flowId").asInt(),
        flowName = map?.get("flowName").asString(),
        step = map?.get("step").asInt(),
        steps = map?.get("steps").asAnyList().map { it.toTimelineStep() },
        status = map?.get("status").asString(),
        isSale = map?.get("isSale").asBoolean(),
        isCharges = map?.get("isCharges").asBoolean(),
        num = map?.get("num").asInt(),
        money = map?.get("money").asString(),
    )
}

private fun Any?.toTimelineStep(): ApprTimelineStep {
    val map = asMap()
    return ApprTimelineStep(
        name = map?.get("name").asString(),
        status = map?.get("status").asString(),
        person = map?.get("person").toTimelinePerson(),
        date = map?.get("date").asString(),
        remarks = map?.get("remarks").asString(),
        persons = map?.get("persons").asAnyList().map { it.toTimelinePerson() },
    )
}

private fun Any?.toTimelinePerson(): ApprTimelinePerson {
    val map = asMap()
    return ApprTimelinePerson(
        name = map?.get("name").asString(),
        portrait = map?.get("portrait").asString(),
        userId = map?.get("userId").asString(),
    )
}

// Helpers that convert loose JSON and other values into typed results, format
// numbers and dates, build thumbnail URLs, and set or read Compose state holders.

internal fun asMap(value: Any?): Map<String, Any?>? {
    // Map keys are turned into strings with toString. JSONObject values are read with opt, so
    // nested objects stay JSONObject and are converted again when read. Only text starting with
    // "{" is parsed, and bad JSON gives null.
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> value.keys().asSequence().associateWith { value.opt(it) }
        is String -> {
            val text = value.trim()
            if (!text.startsWith("{")) return null
            runCatching {
                val json = JSONObject(text)
                json.keys().asSequence().associateWith { json.opt(it) }
            }.getOrNull()
        }
        else -> null
    }
}

/**
 * Same rules as asMap: only text starting with "[" is parsed, and anything unreadable gives an
 * empty list rather than null.
 */
private fun asAnyList(value: Any?): List<Any?> {
    return when (value) {
        is List<*> -> value
        is JSONArray -> (0 until value.length()).map { index -> value.opt(index) }
        is String -> {
            val text = value.trim()
            if (!text.startsWith("[")) {
                emptyList()
            } else {
                runCatching {
                    val json = JSONArray(text)
                    (0 until json.length()).map { index -> json.opt(index) }
                }.getOrDefault(emptyList())
            }
        }
        else -> emptyList()
    }
}

private fun asString(value: Any?, default: String = ""): String {
    return when {
        // JSON null counts as missing. Numbers and booleans become their text, for example 12.0
        // becomes "12.0", while maps and lists give the default.
        value == null || value == JSONObject.NULL -> default
        value is String -> value
        value is Number || value is Boolean -> value.toString()
        else -> default
    }
}

internal fun asLong(value: Any?, default: Long = 0L): Long {
    return when {
        value == null || value == JSONObject.NULL -> default
        value is Number -> value.toLong()
        value is Boolean -> if (value) 1L else 0L
        // Text tries a Long first and then a Double, truncated. Example: "12.9" becomes 12, and
        // "abc" gives the default.
        value is String -> {
            val cleanValue = value.trim()
            cleanValue.toLongOrNull()
                ?: cleanValue.toDoubleOrNull()?.toLong()
                ?: default
        }
        else -> default
    }
}

/**
 * Reads through asLong and then narrows with toInt.
 */
internal fun asInt(value: Any?, default: Int = 0): Int = asLong(value, default.toLong()).toInt()

private fun asDouble(value: Any?, default: Double = 0.0): Double {
    return when {
        value == null || value == JSONObject.NULL -> default
        value is Number -> value.toDouble()
        value is Boolean -> if (value) 1.0 else 0.0
        // Commas are removed before parsing, so "1,234.5" reads as 1234.5.
        value is String -> value.trim().replace(",", "").toDoubleOrNull() ?: default
        else -> default
    }
}

internal fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when {
        value == null || value == JSONObject.NULL -> default
        value is Boolean -> value
        value is Number -> value.toInt() != 0
        // Text is matched without case. Unknown words give the default, while an empty string is
        // always false.
        value is String -> when (value.trim().lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no", "" -> false
            else -> default
        }
        else -> default
    }
}

private fun asStringList(value: Any?): List<String> {
    // Items are stringified with asString and trimmed, and blank or non-scalar items are dropped.
    return asAnyList(value)
        .map { item -> asString(item).trim() }
        .filter { item -> item.isNotBlank() }
}

private fun cleanDecimal(value: String, scale: Int): String {
    // Every character but digits and dots is removed, so a minus sign is removed as well.
    var text = value.replace(Regex("\\s"), "").replace(Regex("[^\\d.]"), "")
    if (text.isBlank()) return ""
    // Example: ".5" becomes "0.5".
    if (text.startsWith(".")) text = "0$text"

    // Keep only the first decimal point
    val dotIndex = text.indexOf(".")
    if (dotIndex >= 0) {
        val left = text.substring(0, dotIndex + 1)
        val right = text.substring(dotIndex + 1).replace(".", "")
        text = left + right
    }
    // Whole numbers lose leading zeros: "007" becomes "7". Digits that overflow a Long give an
    // empty string.
    if (dotIndex == -1) return text.toLongOrNull()?.toString().orEmpty()

    // Example: " 1a2.3.45" with scale 2 becomes "12.345" and then "12.34".
    val parts = text.split(".")
    // Digits that overflow a Long fall back to "0". A trailing dot with no decimals ("12.") is
    // kept as "12.", so decimals can still be typed after it.
    val intPart = parts.getOrNull(0)?.toLongOrNull()?.toString() ?: "0"
    return if (scale > 0) {
        val decimal = parts.getOrNull(1).orEmpty().take(scale)
        if (decimal.isBlank()) "$intPart." else "$intPart.$decimal"
    } else {
        intPart
    }
}

private fun normalizeNumberText(value: Double, scale: Int): String {
    if (!value.isFinite() || value <= 0.0) return ""
    // Locale.US keeps a dot as the decimal separator whatever the device locale is.
    var text = String.format(Locale.US, "%.${scale}f", value)
    // Strip trailing zeros of the fraction only
    while (text.contains(".") && text.endsWith("0")) {
        text = text.dropLast(1)
    }
    return if (text.endsWith(".")) text.dropLast(1) else text
}

private fun formatAmount(value: Double): String {
    if (!value.isFinite()) return "0"
    // Groups thousands with commas and keeps at most two decimals. Example: 3000.0 gives "3,000",
    // and 1234.5 gives "1,234.5".
    return DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(value)
}

private fun currentDate(): String {
    // The date format used for the item's date.
    return SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
}

private fun currentDateTime(): String {
    // The date-and-time format used for the approval creation times.
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())
}

// Receiver forms of the readers above, as the converters call them.
@JvmName("asMapOf") internal fun Any?.asMap(): Map<String, Any?>? = asMap(this)
@JvmName("asAnyListOf") private fun Any?.asAnyList(): List<Any?> = asAnyList(this)
@JvmName("asStringOf") private fun Any?.asString(default: String = ""): String = asString(this, default)
@JvmName("asLongOf") private fun Any?.asLong(default: Long = 0L): Long = asLong(this, default)
@JvmName("asIntOf") private fun Any?.asInt(default: Int = 0): Int = asInt(this, default)
@JvmName("asDoubleOf") private fun Any?.asDouble(default: Double = 0.0): Double = asDouble(this, default)
@JvmName("asBooleanOf") private fun Any?.asBoolean(default: Boolean = false): Boolean = asBoolean(this, default)
@JvmName("asStringListOf") private fun Any?.asStringList(): List<String> = asStringList(this)
@JvmName("cleanDecimalOf") private fun String.cleanDecimal(scale: Int): String = cleanDecimal(this, scale)
@JvmName("formatAmountOf") private fun Double.formatAmount(): String = formatAmount(this)
@JvmName("normalizeNumberTextOf") private fun Double.normalizeNumberText(scale: Int): String = normalizeNumberText(this, scale)

/**
 * The style query is added once, with "&" when the URL already has a query and "?" otherwise.
 * Blank URLs and URLs that already carry the style are returned trimmed.
 */
private fun thumbUrl(url: String): String {
    val cleanUrl = url.trim()
    if (cleanUrl.isBlank() || cleanUrl.contains("x-oss-process=style/suoluetu")) return cleanUrl
    return if (cleanUrl.contains("?")) {
        "$cleanUrl&x-oss-process=style/suoluetu"
    } else {
        "$cleanUrl?x-oss-process=style/suoluetu"
    }
}

/**
 * These two read the current callback out of a State holder.
 */
private val currentOnAction = { value: State<() -> Unit> -> value.value }
private val currentOnSubmit = { value: State<(String, Map<String, Any?>) -> Unit> -> value.value }
/**
 * These set a page state holder to a new value, one per state type.
 */
private val setBookInfo = { state: MutableState<SaleBookInfo>, value: SaleBookInfo -> state.value = value }
private val setSaleData = { state: MutableState<SaleData>, value: SaleData -> state.value = value }
private val setSaleList = { state: MutableState<List<SaleData>>, value: List<SaleData> -> state.value = value }
private val setFlowOptions = { state: MutableState<List<SaleFlowOption>>, value: List<SaleFlowOption> ->
    state.value = value
}
private val setApprovalRecords = { state: MutableState<List<SaleApprovalRecord>>, value: List<SaleApprovalRecord> ->
    state.value = value
}
private val setTimelineFlows = { state: MutableState<List<ApprTimelineFlow>>, value: List<ApprTimelineFlow> ->
    state.value = value
}
