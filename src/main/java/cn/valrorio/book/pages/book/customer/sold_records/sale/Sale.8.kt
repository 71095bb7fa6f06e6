package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

@Page("book/customer/sold_records/sale/Sale")
@Composable
fun CashbookCustomerSoldRecordsSaleSalePage() {
    val pageId = remember { PageUtil.genPageId("BookCustomerSoldRecordsSale") }
    val finishCallback = PageUtil.getFinishPageCallback(pageId)
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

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

    fun runtimeUserId(): Long {
        // The session user wins; otherwise a positive `AppState.userId`; otherwise 0, which
        // callers treat as "no user".
        return sessionFromStorage?.userId ?: (AppState.userId.takeIf { it > 0L } ?: 0L)
    }

    fun confirmDeleteSale() {
        // The id is captured before launching so the check after the request compares against the
        // sale that was actually deleted.
        val targetSaleId = sale.saleId
        // Without delete permission nothing happens and no message is shown.
        if (!book.canDelete) return
        val deleteUserId = runtimeUserId()
        // Unlike save, delete returns silently when no user can be identified.
        if (deleteUserId <= 0L) return
        coroutineScope.launch {
            loading = true
            val apiResp = cn.valrorio.book.apis.finance.BookCustomerApi.deleteCstSellFlow(
                arrayOf(
                    targetSaleId,
                    deleteUserId,
                ),
            )
            if (apiResp.success) {
                loading = false
                EventUtil.emit("book/customer/List/refresh!!!")

                // Leave the page only if the sale on screen is still the one deleted; if `sale`
                // was replaced while the request ran, the page stays open.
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
        // Focus is cleared before reading `sale`, so text fields drop focus before the snapshot is
        // taken.
        focusManager.clearFocus(force = true)
        val saveUserId = runtimeUserId()
        if (saveUserId <= 0L) {
            Uni.showFailToast("当前用户无法识别")
            return
        }
        // One snapshot with defaults filled in is built up front, so edits made during the request
        // do not change what is sent.
        val currentSaleSnapshot = ensureDefaults(sfFromAny(sale), saveUserId)
        val normalizedParts = fbFromAny(currentSaleSnapshot.colors).mapNotNull { part ->
            val itemId = part.itemId
            val itemName = part.itemName.trim()
            // Item lines with a non-positive id, a blank name or a non-positive quantity are
            // dropped, and kept names are trimmed, e.g. " Bolt " with quantity 2 is sent as
            // "Bolt".
            if (itemId <= 0L || itemName.isBlank() || part.quantity <= 0) {
                null
            } else {
                part.copy(itemName = itemName)
            }
        }

        val flowForTransform = currentSaleSnapshot.copy(colors = normalizedParts)
        val transformResult = transJsonSF(flowForTransform)
        val transformNode = if (transformResult.success) transformResult.data else null
        // A failed transform stops here, before any network call or loading flag.
        if (transformNode == null) {
            Uni.showFailToast("表单转换失败，请检查商品明细")
            return
        }

        // The endpoint is chosen by `paramsRead`, not `isAdd`: once route params were read, the
        // request carries `soldId` as "id" and goes to `modifyCstSellFlow`.
        val saveApiData = if (paramsRead) {
            mapOf(
                "id" to soldId,
                "cstId" to customerId,
                "userId" to saveUserId,
                "bookId" to book.bookId,
                "data" to transformNode,
            )
        } else {
            mapOf(
                "cstId" to customerId,
                "userId" to saveUserId,
                "bookId" to book.bookId,
                "data" to transformNode,
            )
        }

        coroutineScope.launch {
            loading = true
            val saveRsp =
                if (paramsRead) {
                    cn.valrorio.book.apis.finance.BookCustomerApi.modifyCstSellFlow(saveApiData)
                } else {
                    cn.valrorio.book.apis.finance.BookCustomerApi.addCstSellFlow(saveApiData)
                }
            if (saveRsp.success) {
                Uni.showSuccessToast(if (paramsRead) "已修改" else "已添加")
                loading = false

                EventUtil.emit("book/customer/List/refresh!!!")
                // The page's own refresh event fires before it closes.
                EventUtil.emit("$pageId/refresh!!!")
                finishPage()
            } else {
                loading = false
                Uni.showFailToast(saveRsp.msg.ifBlank { "保存失败" })
            }
        }
    }

    fun readParams(map: Map<String, Any>, data: SaleData?) {
        // Only the first valid route payload is applied; later `go` events still update
        // `routeParams` but are ignored here.
        if (paramsRead) return
        // 参数可能包在 data 里，也可能直接平铺
        val params = map["data"].asMap() ?: map
        var routeBook = params["book"].toSaleBookInfo()
        if (routeBook.bookId <= 0L) {
            routeBook = routeBook.copy(
                bookId = params["bookId"].asLong(),
                bookRole = params["bookRole"].asString(),
            )
        }
        // cstId 优先，缺省回退到 customerId
        val routeCustomerId = params["cstId"].asLong(params["customerId"].asLong())
        // On bad params the page closes and `paramsRead` stays false.
        if (routeBook.bookId <= 0L || routeCustomerId <= 0L) {
            Uni.showFailToast("页面参数错误")
            finishPage()
            return
        }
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
        // An explicit `data` argument overrides the sale from the route; the effect below always
        // passes null.
        sale = data ?: initialSale
        saleList = params["saleList"].asAnyList().map { it.toSaleData().ensureDefaults(runtimeUserId()) }
        // Without an "isAdd" flag, a positive `soldId` means edit mode.
        isAdd = params["isAdd"].asBoolean(soldId <= 0L)
        // An existing sale id always forces edit mode, whatever the flag said.
        if (sale.saleId > 0L) {
            isAdd = false
        }
        paramsRead = true
        coroutineScope.launch {
            reloadFlowAndRecords()
        }
    }

    // 路由参数经事件送达
    val eventName = "$pageId/go!!!"
    // Subscribed per `pageId`; unsubscribing on dispose stops events from reaching a page that has
    // left composition.
    DisposableEffect(pageId) {
        val subscriptionId =
            EventUtil.on(eventName) { payload ->
                routeParams = payload.asMap()
            }

        onDispose {
            EventUtil.off(eventName, subscriptionId)
        }
    }

    // Re-runs whenever a new params map arrives; `readParams` ignores all but the first.
    LaunchedEffect(routeParams) {
        routeParams?.let { readParams(it, null) }
    }

    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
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
                        null
                    },
            )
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
                // Approve and reject appear only for existing records.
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
                                null
                            },
                        modifier = Modifier.weight(1f),
                    )
                }
                // 不足两格时，补齐占位（确保两列）
                if (rowImages.size == 1) {
                    Box(Modifier.weight(1f).aspectRatio(1f))
                }
            }
        }
        // 添加按钮（最多9张）
        if (enabled && images.size < 9) {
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
