/*
 * Builds a customer's sale-record editor in Compose as two page variants plus a photo grid. The
 * first variant keeps the sale, book, approval flows and records in remembered state. It works out
 * edit rights and the approver role from the sale's approval status, its step and the flow list,
 * and it loads flows over HTTP on the IO dispatcher. The second variant waits for route parameters
 * on the "$pageId/go!!!" event and reads them into its state once. It then saves through the add
 * or modify API or deletes through the delete API, firing refresh events and closing the page on
 * success. UniUpload lays out sale images in two columns and offers an add button while there are
 * fewer than nine.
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


// Other versions of the sold-record sale page, moved out of Sale.kt unchanged (left out of the build).

val logger = Logger("CustomerSoldSale")

@Composable
fun CashbookCustomerSoldRecordsSaleSalePage(
    soldId: Long,
    stateKey: String,
    onFinish: (() -> Unit)?,
    onNavigateChild: ((String, Map<String, Any>) -> Unit)?,
) {
    // rememberUpdatedState lets helpers defined once still call the newest lambda after
    // recomposition, and a null callback becomes a no-op.
    val finishAction = rememberUpdatedState(onFinish ?: {})
    val navigateAction = rememberUpdatedState(onNavigateChild ?: { _, _ -> Unit })
    val isLoading = remember { mutableStateOf(true) }
    val submitLoading = remember { mutableStateOf(false) }
    val isViewOnly = remember { mutableStateOf(false) }
    val lastPressedId = remember { mutableStateOf(0L) }
    // Holds the soldId argument from first composition; remember has no key, so a later change to
    // the argument does not reach this state.
    val soldIdValue = remember { mutableStateOf(soldId) }
    val book = remember { mutableStateOf(SaleBookInfo()) }
    // A new sale starts owned by the runtime user, with the id stored as text because isApplier
    // compares ownerId as a string.
    val sale = remember { mutableStateOf(SaleData(ownerId = userService.runtimeUserId.toString())) }
    val saleRecords = remember { mutableStateOf<List<SaleData>>(emptyList()) }
    val approvalFlows = remember { mutableStateOf<List<SaleFlowOption>>(emptyList()) }
    val approvalRecords = remember { mutableStateOf<List<SaleApprovalRecord>>(emptyList()) }
    val salesTimelineFlows = remember { mutableStateOf<List<ApprTimelineFlow>>(emptyList()) }

    // Clears the saved state for stateKey before finishing, so a later page using the same key
    // does not restore this sale.
    fun finishPage() {
        SalePageStateStore.clear(stateKey)
        finishAction.value.invoke()
    }

    // Keeps the current sale so the page can be restored when returning from the child page.
    fun navigateChild(path: String, params: Map<String, Any>) {
        SalePageStateStore.save(stateKey, sale.value)
        navigateAction.value.invoke(path, params)
    }

    fun runtimeUserId(): Long = userService.runtimeUserId

    fun updateSale(updater: (SaleData) -> SaleData) {
        // Every edit passes through ensureDefaults with the runtime user id, so whatever it fills
        // is filled again after any updater.
        sale.value = updater(sale.value).ensureDefaults(runtimeUserId())
    }

    // A sale is editable when it is unsaved (saleId 0 or less) or when its approval status is
    // anything other than "待审批"; for example, saleId 12 with status "待审批" is locked.
    fun canEdit(): Boolean = sale.value.saleId <= 0L || sale.value.approval.status != "待审批"

    // allMoney text is parsed with asDouble, and only a strictly positive total counts, so a total
    // of 0 or below returns false.
    fun hasAmount(): Boolean = sale.value.allMoney.value.asDouble() > 0.0

    // Shows the toast only when canEdit is false and does nothing while editing is allowed, so
    // blocked-field handlers can call it unconditionally.
    fun showEditBlocked() {
        if (!canEdit()) {
            Uni.showFailToast("等待审批中，无法修改")
        }
    }

    // Prefers the option id and falls back to its flow id.
    fun flowIdOf(option: SaleFlowOption): Long = if (option.id > 0L) option.id else option.flowId

    // A saved sale in status "待审批" counts as under approval; isApplier narrows that to the sale's
    // owner by comparing ownerId with the user id as text.
    fun isAppring(): Boolean = sale.value.saleId > 0L && sale.value.approval.status == "待审批"
    fun isApplier(): Boolean = isAppring() && sale.value.ownerId == runtimeUserId().toString()

    // Whether the current user is an approver at the sale's current approval step.
    fun isApprer(): Boolean {
        if (!isAppring()) return false
        // A user id of 0 or less means no user, so nobody counts as an approver.
        val currentUserId = runtimeUserId().takeIf { it > 0L }?.toString() ?: return false
        val flowId = sale.value.approval.flowId
        if (flowId <= 0L) return false
        // A recheckStep below 1 is treated as step 1. Step 1 reads level1, step 2 reads level2,
        // and 3 or more reads level3; for example, recheckStep 0 reads level1 and 5 reads level3.
        val level = sale.value.approval.recheckStep.coerceAtLeast(1)
        // Only flows whose flowIdOf value equals the sale's flowId are checked, and a missing
        // level gives an empty person list and so false.
        return approvalFlows.value.any { flow ->
            if (flowIdOf(flow) != flowId) return@any false
            val persons = when (level) {
                1 -> flow.level1
                2 -> flow.level2
                else -> flow.level3
            }?.persons.orEmpty()
            persons.any { it.userId == currentUserId }
        }
    }

    // Returns false in view-only mode and whenever the current user is an approver at the sale's
    // current step.
    fun canShowDeleteAction(): Boolean = !isViewOnly.value && !isApprer()

    fun emitSaleUpdated(type: String) {
        // Sends the sale payload under "sold.updateSale" with fireSticky, then exactly one list
        // refresh: by soldId when it is positive, otherwise a customer.getRecords fire with an
        // empty map.
        EventUtil.fireSticky(
            "sold.updateSale",
            mapOf(
                "type" to type,
                "sale" to sale.value.toPayload(),
            ),
        )
        if (soldIdValue.value > 0L) {
            EventUtil.fire("customer.refreshRecords", mapOf("soldId" to soldIdValue.value))
            return
        }
        EventUtil.fire("customer.getRecords", emptyMap<String, Any?>())
    }

    fun emitApprovalWaitingRefresh() {
        // The waiting id prefers the sale's own id and falls back to soldIdValue; when both are 0
        // or less, no event is sent.
        val waitingId = when {
            sale.value.saleId > 0L -> sale.value.saleId
            else -> soldIdValue.value
        }
        if (waitingId > 0L) {
            EventUtil.fireSticky("shenpi-waiting.shenpi", mapOf("id" to waitingId))
        }
    }

    suspend fun loadFlows() {
        // Without a book id or a known user, the flow list is reset to empty rather than keeping
        // an earlier load.
        if (book.value.bookId <= 0L || runtimeUserId() <= 0L) {
            approvalFlows.value = emptyList()
            return
        }

        // runCatching wraps the IO-dispatched post, so an exception goes to onFailure and is
        // logged instead of propagating, and approvalFlows keeps its old value.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>("apprflow/getFlows", mapOf("userId" to runtimeUserId(), "bookId" to book.value.bookId))
            }
        }

        result.onSuccess { res ->
            if (res.responseStatus() == 200) {
                // Entries that toSaleFlowOptionOrNull cannot convert are dropped; a status other
                // than 200 leaves approvalFlows unchanged.
                val flows = res["data"].asAnyList().mapNotNull { it.toSaleFlowOptionOrNull() }
                approvalFlows.value = flows
            }
        }.onFailure { e ->
            logger.error("[CustomerSoldSale] load flows failed", e.message)
        }
    }
}

private val logger = Logger("CustomerSoldSale")

private val logger = Logger("CustomerSoldSale")

private val logger = Logger("CustomerSoldSale")

@Page("book/customer/sold_records/sale/Sale")
@Composable
fun CashbookCustomerSoldRecordsSaleSalePage() {
    // pageId is generated once through remember, and it names the go and refresh events this page
    // listens for and emits.
    val pageId = remember { PageUtil.genPageId("BookCustomerSoldRecordsSale") }
    val finishCallback = PageUtil.getFinishPageCallback(pageId)
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // Guards readParams so route parameters are applied only once, even if routeParams changes
    // again.
    var paramsRead by remember { mutableStateOf(false) }
    var book by remember { mutableStateOf(SaleBookInfo()) }
    var customerId by remember { mutableStateOf(0L) }
    var soldId by remember { mutableStateOf(0L) }
    var isAdd by remember { mutableStateOf(true) }
    var loading by remember { mutableStateOf(false) }
    var sale by remember { mutableStateOf(SaleData()) }
    var saleList by remember { mutableStateOf<List<SaleData>>(emptyList()) }
    var flows by remember { mutableStateOf<List<SaleFlowOption>>(emptyList()) }
    var approvalRecords by remember { mutableStateOf<List<SaleApprovalRecord>>(emptyList()) }
    var flowRecords by remember { mutableStateOf<List<ApprTimelineFlow>>(emptyList()) }
    var routeParams by remember { mutableStateOf<Map<String, Any>?>(null) }

    // Prefers the stored session's user id, then AppState.userId when it is positive, else 0,
    // which callers treat as no user.
    fun runtimeUserId(): Long {
        return sessionFromStorage?.userId ?: (AppState.userId.takeIf { it > 0L } ?: 0L)
    }

    fun confirmDeleteSale() {
        // The sale id is captured before the request, so the check afterwards can tell whether the
        // page still shows the deleted sale.
        val targetSaleId = sale.saleId
        // Deletion needs the book's canDelete flag and a positive user id; otherwise it returns
        // silently, without a toast or a request.
        if (!book.canDelete) return
        val deleteUserId = runtimeUserId()
        if (deleteUserId <= 0L) return
        coroutineScope.launch {
            loading = true
            // The argument array is ordered sale id first, then user id.
            val apiResp = cn.valrorio.book.apis.finance.BookCustomerApi.deleteCstSellFlow(
                arrayOf(
                    targetSaleId,
                    deleteUserId,
                ),
            )
            // loading is reset on both branches. On success the customer list is told to refresh,
            // and the page closes only when sale.saleId still equals the deleted id.
            if (apiResp.success) {
                loading = false
                EventUtil.emit("book/customer/List/refresh!!!")

                if (targetSaleId == sale.saleId) {
                    finishPage()
                }
            } else {
                loading = false
                Uni.showFailToast(apiResp.msg.ifBlank { "删除失败" })
            }
        }
    }

    fun onSaveTap() {
        // Clears focus with force, so no text field keeps focus while the sale is read below.
        focusManager.clearFocus(force = true)
        val saveUserId = runtimeUserId()
        if (saveUserId <= 0L) {
            Uni.showFailToast("当前用户无法识别")
            return
        }
        // The snapshot is built from sale through sfFromAny, then ensureDefaults with the saving
        // user's id.
        val currentSaleSnapshot = ensureDefaults(sfFromAny(sale), saveUserId)
        // An item is kept only when itemId is above 0, its name is not blank after trimming and
        // its quantity is above 0. For example, (id 5, " Tea ", qty 2) becomes (5, "Tea", 2),
        // while (id 0, "Tea", qty 3) is dropped.
        val normalizedParts = fbFromAny(currentSaleSnapshot.colors).mapNotNull { part ->
            val itemId = part.itemId
            val itemName = part.itemName.trim()
            if (itemId <= 0L || itemName.isBlank() || part.quantity <= 0) {
                null
            } else {
                part.copy(itemName = itemName)
            }
        }

        val flowForTransform = currentSaleSnapshot.copy(colors = normalizedParts)
        // A failed transform or a null data node stops the save with a toast before any request is
        // made or loading is set.
        val transformResult = transJsonSF(flowForTransform)
        val transformNode = if (transformResult.success) transformResult.data else null
        if (transformNode == null) {
            Uni.showFailToast("表单转换失败，请检查商品明细")
            return
        }

        // The endpoint is chosen by `isAdd`: in edit mode the request carries `soldId` as "id"
        // and goes to `modifyCstSellFlow`.
        val saveApiData = if (!isAdd) {
            mapOf(
                "id" to soldId,
                "cstId" to customerId,
                "userId" to saveUserId,
                "bookId" to book.bookId,
                "data" to transformNode,
            )
        } else {
            // A new record sends no id; otherwise both maps carry the same cstId, userId, bookId
            // and transformed data.
            mapOf(
                "cstId" to customerId,
                "userId" to saveUserId,
                "bookId" to book.bookId,
                "data" to transformNode,
            )
        }

        coroutineScope.launch {
            // loading is set inside the coroutine and cleared on both outcomes, before the toast
            // or finishPage.
            loading = true
            val saveRsp =
                if (!isAdd) {
                    cn.valrorio.book.apis.finance.BookCustomerApi.modifyCstSellFlow(saveApiData)
                } else {
                    cn.valrorio.book.apis.finance.BookCustomerApi.addCstSellFlow(saveApiData)
                }
            if (saveRsp.success) {
                Uni.showSuccessToast(if (!isAdd) "已修改" else "已添加")
                loading = false

                // On success, the customer-list refresh and this page's own refresh event are
                // emitted before the page closes.
                EventUtil.emit("book/customer/List/refresh!!!")
                EventUtil.emit("$pageId/refresh!!!")
                finishPage()
            } else {
                loading = false
                Uni.showFailToast(saveRsp.msg.ifBlank { "保存失败" })
            }
        }
    }

    fun readParams(map: Map<String, Any>, data: SaleData?) {
        // Any call after a completed read returns at once; a read that fails validation returns
        // before setting paramsRead, so it stays false.
        if (paramsRead) return
        // 参数可能包在 data 里，也可能直接平铺
        val params = map["data"].asMap() ?: map
        var routeBook = params["book"].toSaleBookInfo()
        // A book without a positive id is rebuilt from the flat bookId and bookRole keys, keeping
        // the parsed book's other fields.
        if (routeBook.bookId <= 0L) {
            routeBook = routeBook.copy(
                bookId = params["bookId"].asLong(),
                bookRole = params["bookRole"].asString(),
            )
        }
        // cstId 优先，缺省回退到 customerId
        val routeCustomerId = params["cstId"].asLong(params["customerId"].asLong())
        // A missing book or customer id shows a toast and closes the page, leaving paramsRead
        // false.
        if (routeBook.bookId <= 0L || routeCustomerId <= 0L) {
            Uni.showFailToast("页面参数错误")
            finishPage()
            return
        }
        // A route sale that hasMeaningfulRouteData rejects is replaced by a fresh default sale for
        // the runtime user.
        val routeSale = params["sale"].toSaleData().ensureDefaults(runtimeUserId())
        val initialSale =
            if (!routeSale.hasMeaningfulRouteData()) {
                SaleData().ensureDefaults(runtimeUserId())
            } else {
                routeSale
            }
        book = routeBook
        customerId = routeCustomerId
        soldId = params["soldId"].asLong()
        // An explicit data argument takes precedence over the route sale; the event path always
        // passes null.
        sale = data ?: initialSale
        saleList = params["saleList"].asAnyList().map { it.toSaleData().ensureDefaults(runtimeUserId()) }
        // isAdd defaults to true only when soldId is 0 or less, and a sale with a positive saleId
        // forces edit mode whatever the param says. For example, soldId 0 with no isAdd key and
        // sale.saleId 8 gives false.
        isAdd = params["isAdd"].asBoolean(soldId <= 0L)
        if (sale.saleId > 0L) {
            isAdd = false
        }
        // paramsRead is set before the reload is launched, so a repeated event returns early and
        // cannot start a second reload.
        paramsRead = true
        coroutineScope.launch {
            reloadFlowAndRecords()
        }
    }

    // 路由参数经事件送达
    val eventName = "$pageId/go!!!"
    // Subscribes once per pageId and stores the payload as a map; onDispose removes the listener
    // by its subscription id.
    DisposableEffect(pageId) {
        val subscriptionId =
            EventUtil.on(eventName) { payload ->
                routeParams = payload.asMap()
            }

        onDispose {
            EventUtil.off(eventName, subscriptionId)
        }
    }

    // Runs again whenever routeParams changes; null, which is also what a non-map payload
    // produces, is ignored.
    LaunchedEffect(routeParams) {
        routeParams?.let { readParams(it, null) }
    }

    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // A tap on the background clears focus from any text field.
                detectTapGestures(
                    onTap = {
                        focusManager.clearFocus()
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Loading 浮层
        Loading(isShow = loading, modifier = Modifier.zIndex(100f))
        Column(Modifier.fillMaxSize()) {
            // 顶部工具条
            AppHeader(
                modifier = Modifier.zIndex(7f),
                title = "${if (isAdd) "新增" else "修改"}销售单",
                onBack = { finishPage() },
                actionIcon = if (book.canDelete && !isAdd) Res.drawable.icon_delete else null,
                actionEnabled = book.canDelete && !isAdd,
                onAction =
                    if (book.canDelete && !isAdd) {
                        { confirmDeleteSale() }
                    } else {
                        // The delete action exists only for an existing sale in a book with
                        // canDelete; otherwise there is neither an icon nor a handler.
                        null
                    },
            )
            // weight(1f) gives the scroll area the height left after the header and the bottom
            // button row.
            Uni.AutoScroll(Modifier.weight(1f)) {
                // 顶部账本信息块
                BookInfo(book, modifier = Modifier.padding(12.dp))

                // 主卡通栏
                UniBlock(
                    Modifier.fillMaxWidth(),
                    title = "${if (isAdd) "新增" else "修改"}销售单",
                ) {
                    // 基础信息
                    SaleBaseInfo(
                        sale = sale,
                        onChooseImages = { chooseImages() },
                        onDeleteImage = { idx -> deleteImage(idx) },
                        onPreviewImage = { idx -> previewImage(idx) },
                        onOpenItemSelector = { openItemSelector() },
                        onAmountChanged = { value ->
                            updateSale { it.copy(amount = value) }
                        },
                        onNameBlocked = { showEditBlocked() },
                        onPhoneBlocked = { showEditBlocked() },
                        onAddressBlocked = { showEditBlocked() },
                        onDateBlocked = { showEditBlocked() },
                    )

                    // 商品明细
                    BodyTool(sale, book, onBlocked = { showEditBlocked() })
                }

                // 审批流程
                ApprTimeline(
                    history = flowRecords,
                    flows =
                        flows
                            .mapIndexed { index, option -> option.toUiFlow(index) }
                            .ifEmpty { DEFAULT_FLOWS },
                    onToggle = { toggleApproval() },
                )
                // The opinion is stored inside sale.approval, and copy keeps the other approval
                // fields as they are.
                UniTextarea(
                    value = sale.approval.opinion,
                    onValueChange = { text ->
                        updateSale { current -> current.copy(approval = current.approval.copy(opinion = text)) }
                    },
                    onDisabledTap = { showEditBlocked() },
                )

                // 备注
                UniTextarea(
                    value = sale.remark,
                    onValueChange = { text ->
                        updateSale { it.copy(remark = text) }
                    },
                    onDisabledTap = { showEditBlocked() },
                )
            }

            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Reject and approve buttons appear only when editing an existing sale, while Save
                // always appears.
                if (!isAdd) {
                    UniButton(
                        modifier = Modifier.weight(1f),
                        color = UniColor.WHITE,
                        text = "拒绝",
                        onClick = { handleApproval("拒绝") },
                    )
                    UniButton(
                        modifier = Modifier.weight(1f),
                        color = UniColor.WHITE,
                        text = "同意",
                        onClick = { handleApproval("同意") },
                    )
                }
                UniButton(
                    modifier = Modifier.weight(1f),
                    text = "保存",
                    onClick = { onSaveTap() },
                )
            }

            BottomSpacer()
        }
    }
}

/**
 * Images are laid out in rows of two, and preview and delete receive the flat index rowIndex * 2 +
 * colIndex; for example, the second image of the third row is 2 * 2 + 1 = 5.
 */
@Composable
private fun UniUpload(
    images: List<String>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onPick: () -> Unit,
    onDelete: (Int) -> Unit,
    onPreview: (Int) -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // 图片网格（2 列，16dp 间距）
        images.chunked(2).forEachIndexed { rowIndex, rowImages ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // 图片单元格
                rowImages.forEachIndexed { colIndex, url ->
                    ImageTile(
                        url = url,
                        onPreview = { onPreview(rowIndex * 2 + colIndex) },
                        onDelete =
                            if (enabled) {
                                { onDelete(rowIndex * 2 + colIndex) }
                            } else {
                                // When disabled, delete is null so tiles offer no delete, while
                                // preview stays available.
                                null
                            },
                        modifier = Modifier.weight(1f),
                    )
                }
                // 不足两格时，补齐占位（确保两列）
                if (rowImages.size == 1) {
                    // An odd last row gets an empty square placeholder, so its single image keeps
                    // half the width; for example, 3 images give rows of 2 and 1, and the second
                    // row is padded.
                    Box(Modifier.weight(1f).aspectRatio(1f))
                }
            }
        }
        // 添加按钮（最多9张）
        if (enabled && images.size < 9) {
            // The add button appears only when enabled with fewer than 9 images and disappears at
            // 9; this composable does not cap the list itself.
            UniButton(
                modifier = Modifier.fillMaxWidth(),
                color = UniColor.GRAY,
                size = UniSize.SM,
                iconRes = Res.drawable.icon_upload_photos,
                icon = "\uE10B",
                iconFont = bookIconFontFamily(),
                text = "添加图片(最多9张)",
                onClick = onPick,
            )
        }
    }
}

// Horizontal strip of sale photos: thumbnails open a preview when tapped,
