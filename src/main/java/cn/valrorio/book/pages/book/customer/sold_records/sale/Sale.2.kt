package cn.valrorio.book.pages.book.customer.sold_records.sale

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
import androidx.compose.runtime.Composable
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
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val latestOnBack by rememberUpdatedState(onBack)
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    // The id depends only on the params' hash, so it changes whenever params change, and two pages
    // opened with equal params share one id. The same id keys the state store, the event channel
    // and the navigation calls below.
    val itemCallbackId = remember(params) { "customer.sold.sale.item.${params.hashCode()}" }
    // This is re-read only when the id changes. A null result leaves `sale` to start from a fresh
    // SaleData.
    val restoredSale = remember(itemCallbackId) { SalePageStateStore.consume(itemCallbackId) }
    val saleController = remember { ApprFlowController() }
    var inited by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var isAdd by remember { mutableStateOf(true) }
    var soldId by remember { mutableStateOf(0L) }
    var cstId by remember { mutableStateOf(0L) }
    var book by remember { mutableStateOf(SaleBookInfo()) }
    // The remember has no key, so the restored value only seeds the first composition. Later
    // restores under a new id do not replace it.
    var sale by remember { mutableStateOf(restoredSale ?: SaleData()) }
    var saleList by remember { mutableStateOf<List<SaleData>>(emptyList()) }
    var flows by remember { mutableStateOf<List<SaleFlowOption>>(emptyList()) }
    var approvalRecords by remember { mutableStateOf<List<SaleApprovalRecord>>(emptyList()) }
    var flowRecords by remember { mutableStateOf<List<ApprTimelineFlow>>(emptyList()) }
    // Starts as a no-op and is pointed at repealApproval once that is declared.
    var repealApprovalAction: suspend () -> Unit = {}
    repealApprovalAction = ::repealApproval
    // This runs readParams before applying any pending selection, so a selection lands on top of
    // the values read from params.
    LaunchedEffect(params) {
        readParams()
        // This picks up a sticky message already waiting on this id, which could have been posted
        // before the subscription below existed.
        EventUtil.consumeSticky(itemCallbackId)?.let { applySelectedItem(it) }
    }
    DisposableEffect(itemCallbackId) {
        // This subscription handles messages that arrive while the page is shown. Null messages
        // are ignored.
        val subscription = EventUtil.name(itemCallbackId).registerSticky { msg ->
            if (msg != null) {
                applySelectedItem(msg)
            }
        }
        // Cancelling when the page leaves or the id changes stops an old id's handler from still
        // editing `sale`.
        onDispose {
            subscription.cancel()
        }
    }

    // These are evaluated once per recomposition and passed down, so every row, the approval block
    // and the bottom bar see the same answer.
    val canEditNow = canEdit()
    val isApprerNow = isApprer()
    val title = if (isAdd) "记收入项目" else "修改收入项目"
    val hasUnsavedChanges = rememberHasUnsavedChanges(sale, inited, itemCallbackId)
    val promptBlockOwner = rememberPromptBlockOwner("customer-sold-record-sale")
    // Leaving is blocked while there are unsaved edits, and also whenever the user is an approver,
    // even with nothing edited.
    PromptBlockEffect(
        owner = promptBlockOwner,
        active = hasUnsavedChanges || isApprerNow,
        reason = "售车收入编辑中",
    )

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
            NavBar(
                title = title,
                titleRight = if (canShowDeleteAction()) "删除" else "",
                foreColor = colorResource(R.color.color_C40000),
                onBackTap = {
                    navBack(itemCallbackId, latestOnBack)
                },
                onRightTap = {
                    if (canShowDeleteAction()) {
                        // The delete rule is checked again at tap time, so a stale label cannot
                        // trigger a delete. The call gets the values current at this
                        // recomposition.
                        onDeleteTap(sale, scope, itemCallbackId, latestOnBack, soldId, cstId, book)
                    }
                },
                hasUnsavedChanges = hasUnsavedChanges,
                onSaveTap = ::onSaveTap,
            )
            HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))

            // weight(1f) gives the scroll area whatever height the nav bar and divider leave. The
            // bottom padding and the trailing 96dp spacer keep the last rows from sitting under
            // the bottom bar, which overlays this column.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .background(colorResource(R.color.color_F0F0F0))
                    .padding(bottom = 112.dp)
            ) {
                // While an approval is in progress, the red border marks the item block.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_FFFFFF))
                        .then(
                            if (isAppring()) Modifier.border(1.dp, colorResource(R.color.color_C40000)) else Modifier
                        )
                ) {

                    Column(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        SaleImageStrip(
                            images = sale.imgList,
                            canEdit = canEditNow,
                            onAdd = { openImagePicker(focusManager, sale, scope) },
                            onDelete = { onImageRemoved(sale, it) },
                            onView = { onImageTap(sale, itemCallbackId, latestOnNavigate, it) }
                        )
                        SaleClickableRow(
                            label = "收入项目",
                            value = sale.name,
                            valueColor = R.color.color_C40000,
                            showArrow = true,
                            onClick = { onNameTap(focusManager, itemCallbackId, sale, book, latestOnNavigate) }
                        )
                        SaleEditableRow(
                            label = "型号",
                            value = sale.type,
                            placeholder = "请输入",
                            enabled = canEditNow,
                            keyboardType = KeyboardType.Text,
                            onValueChange = { onTypeChange(sale, it) },
                            onClick = { clearType(sale) }
                        )
                        SaleMoneyInputRow(
                            label = "项目单价",
                            value = sale.price,
                            enabled = canEditNow,
                            onValueChange = ::onPriceChange,
                            onClick = { clearPrice(sale) }
                        )
                        SaleEditableRow(
                            label = "项目数量",
                            value = sale.count,
                            placeholder = "请输入",
                            enabled = canEditNow,
                            keyboardType = KeyboardType.Decimal,
                            onValueChange = ::onCountChange,
                            onClick = { clearCount(sale) }
                        )
                        SaleMoneyInputRow(
                            label = "总金额",
                            value = sale.allMoney.value,
                            enabled = canEditNow,
                            onValueChange = ::onAmountChange,
                            onClick = { clearAmount(sale) }
                        )
                    }

                    // The mask is declared after the field column in the same Box, so it draws
                    // over the fields. Taps go to the recheck toggle instead of the inputs.
                    if (isAppring()) {
                        ApprovalMask(
                            recheck = sale.approval.recheck,
                            onClick = { toggleRecheck(sale) }
                        )
                    }
                }

                // lastApproval is null when there are no approval records.
                SaleApprovalBlock(
                    sale = sale,
                    hasAmount = hasAmount(),
                    canEdit = canEditNow,
                    isApprer = isApprerNow,
                    lastApproval = approvalRecords.firstOrNull(),
                    onAction = {
                        onApprovalAction(
                            focusManager = focusManager,
                            saleController = saleController,
                            sale = sale,
                            scope = scope,
                            repealApproval = repealApprovalAction,
                            book = book
                        )
                    },
                    onCommentChange = { onApprovalCommentChange(sale, it) },
                    onClear = { clearApprovalComment(sale) }
                )
                SaleRemarksBlock(
                    remarks = sale.remarks,
                    canEdit = canEditNow,
                    onValueChange = { onRemarksChange(sale, it) },
                    onClear = { clearRemarks(sale) }
                )
                // The creation line appears only for a saved item (saleId above zero) that has a
                // non-blank creation time.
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
                        // The last flag lets the final entry end the timeline.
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
                // This spacer adds to the 112dp bottom padding so content can scroll clear of the
                // overlaid bottom bar.
                Spacer(modifier = Modifier.height(96.dp))
            }
        }

        // The bar is a child of the outer Box declared after the column, so it is pinned to the
        // bottom over the scrolling content.
        SaleBottomBar(
            isApprer = isApprerNow,
            canEdit = canEditNow,
            soldId = soldId,
            onPrimary = { onFooterSave(sale, flows, soldId, scope, cstId, book, itemCallbackId, latestOnBack) },
            onSecondary = { onFooterCancel(sale, flows, soldId, scope, cstId, book, itemCallbackId, latestOnBack) },
            onSave = { onSaveTap() },
            modifier = Modifier.align(Alignment.BottomCenter)
        )
        // Declared last, the approval flow draws above the page and the bottom bar.
        ApprFlow(saleController)
    }
}
