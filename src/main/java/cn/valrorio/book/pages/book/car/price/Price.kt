package cn.valrorio.book.pages.book.car.price

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.models.UserModel
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.delay
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.components.Icon
import coil.compose.AsyncImage
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.components.GifResourceImage
import kotlin.text.isBlank
import androidx.compose.ui.draw.alpha
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.navigationBarsPadding
import cn.valrorio.common.services.bookService
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import org.json.JSONArray
import org.json.JSONObject

private val logger = Logger("BookCarPrice")

@Composable
/**
 * 车辆标价页
 *
 * @param params 入口参数
 * @param onBack 返回回调
 * @param onNavigate 页面跳转回调
 */
fun BookCarPricePricePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Clicks and back confirmation read these holders, so they call the latest callbacks even
    // though the lambdas were created in an earlier composition.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val controller = remember { LabelPickerController() }
    val priceKeyboardController = remember { KeyboardCustomController() }
    // The key comes from params, so the state blocks keyed on it are rebuilt only when a different
    // page identity arrives, not on every recomposition.
    val pageCacheKey = remember(params) { pricePageCacheKey(params) }
    val list = remember { mutableStateListOf<Any?>() }

    val routeState = remember(pageCacheKey) {
        mutableStateOf(params.toPriceRouteState())
    }

    val book = remember(pageCacheKey) {
        mutableStateOf(routeState.value.book)
    }
    val bill = remember(pageCacheKey) {
        // A bill held in PricePageStateCache for this key wins over the route bill, so edits
        // survive leaving the page and coming back.
        mutableStateOf(PricePageStateCache.get(pageCacheKey) ?: routeState.value.bill)
    }
    val wholesaleCar = remember(pageCacheKey) {
        mutableStateOf(routeState.value.wholesaleCar)
    }
    val isDirty = remember { mutableStateOf(false) }
    val isLoaded = remember { mutableStateOf(false) }
    val activeCursor = remember { mutableStateOf(0) }
    val leaving = remember { mutableStateOf(false) }

    LaunchedEffect(params) {
        val nextRouteState = params.toPriceRouteState()
        val nextBill = applyDefaultPriceType(
            bill = nextRouteState.bill,
            bookId = nextRouteState.book.bookId,
            userId = currentUserId()
        )
        routeState.value = nextRouteState
        book.value = nextRouteState.book
        // A cached bill is reused only if it still matches the incoming route bill; otherwise the
        // route bill, with its default price type applied, replaces it.
        val cachedBill = PricePageStateCache.get(pageCacheKey)?.takeIf {
            it.matchesRouteBill(nextBill)
        }
        bill.value = cachedBill ?: nextBill
        wholesaleCar.value = nextRouteState.wholesaleCar
        // Each new params value starts clean: not dirty, and not loaded until a frame has passed
        // after the new bill is set.
        isDirty.value = false
        isLoaded.value = false

        // This runs as a child so fetchWholesaleCar is not held up by the frame wait, and it is
        // cancelled along with the effect if params change again.
        launch {
            // Mark the page loaded once the first frame has passed
            withFrameNanos { }
            isLoaded.value = true
        }

        fetchWholesaleCar(bill, wholesaleCar)
    }

    DisposableEffect(routeState.value.routeRegistryBillId) {
        // This collection runs in pricePageCallbackScope, not in the composition scope, and
        // restarts whenever routeRegistryBillId changes.
        pricePageCallbackScope.launch {
            snapshotFlow { registerEditorRoutePage(routeState.value.routeRegistryBillId) }
                .collect { params ->
                    if (leaving.value) return@collect
                    val nextRouteState = params.toPriceRouteState()
                    when (nextRouteState.formType) {
                        "add" -> list.add(0, registerAdd())
                        "save" -> list.add(0, registerSave())
                    }
                    // oldKey is the key captured when this effect started, not one recomputed from
                    // the incoming params.
                    val oldCacheKey = pageCacheKey
                    val newRouteState = applyEditorRouteDataState(
                        oldState = routeState.value.toEditorRouteDataState(),
                        newKey = pricePageCacheKey(params),
                        oldKey = oldCacheKey,
                        nextInit = nextRouteState.toEditorRouteDataState(),
                    )
                    routeState.value = newRouteState.toPriceRouteState()
                }
        }
        onDispose {}
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                leaving.value = true
                unregisterEditorRoutePage()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val hasUnsavedChanges = rememberHasUnsavedChanges(bill.value, isLoaded.value, pageCacheKey)
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("car-price"),
        enabled = hasUnsavedChanges,
        message = "车辆标价编辑中",
    )
    // A billId of 0 or below labels the button "确定"; any positive id labels it "保存".
    val buttonText = if (bill.value.billId <= 0L) "确定" else "保存"
    val saveEnabled = isDirty.value
    Box(modifier = Modifier
        .customKeyboardPan()
        .fillMaxSize()
        .background(colorResource(R.color.color_F0F0F0))) {
        Column(
            modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
        ) {
            NavBar(
                title = "车辆标价",
                onBackClick = latestOnBack.value,
                rightButton = {
                    if (book.value.group) {
                        ImgButton(
                            R.mipmap.ic_copy,
                            onClick = {
                                logger.i("book id==" + book.value.bookId)
                                leaving.value = true
                                unregisterEditorRoutePage()
                                latestOnNavigate.value.invoke(
                                    "pages/book/index/detail",
                                    buildPageArguments {
                                        put("type", 2)
                                        put("bookId", book.value.bookId)
                                    },
                                )
                            }
                        )
                    } else {
                        ImgButton2(R.mipmap.ic_details, onClick = {
                            latestOnNavigate.value.invoke(
                                ROUTE_PRICE_RECORDS,
                                buildPageArguments {
                                    // Falls back to the customer phone when the name is blank.
                                    put("title", bill.value.customerName.ifBlank { bill.value.customerPhone })
                                    put("billId", bill.value.billId)
                                },
                            )
                        })
                    }
                    ImgButton2(R.mipmap.ic_type_wrench, onClick = {
                        latestOnNavigate.value.invoke(ROUTE_PRICE_TYPE, emptyMap())
                    })
                },
                confirmUnsavedChanges = hasUnsavedChanges,
                onSaveUnsavedChanges = {
                    savePage(scope, priceKeyboardController, activeCursor, routeState, pageCacheKey, bill, latestOnBack, book)
                },
            )
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f).background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                item(key = "vehicle_info") {
                    /** 车辆信息与价格 */
                    Column(
                        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_F6F6F6)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(15.dp).background(Color.White, shape = RoundedCornerShape(8.dp)),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Spacer(modifier = Modifier.height(6.dp))
                            VehicleHeader(bill, controller = controller)
                            Spacer(modifier = Modifier.height(8.dp))
                            ContactRow(bill, controller = controller, onEditor = {
                                leaving.value = true
                                unregisterEditorRoutePage()
                                latestOnNavigate.value.invoke(ROUTE_IDCARD, buildPageArguments {
                                    put("bill", bill.value)
                                })
                            })
                            InfoRow(
                                label = "批售价格",
                                value = if (!wholesaleCar.value.prices.isNullOrBlank()) wholesaleCar.value.prices else if ((wholesaleCar.value.wholesalePrice) > 0) wholesaleCar.value.wholesalePrice.priceDisplay() else "--",
                                onArrow = {
                                    leaving.value = true
                                    unregisterEditorRoutePage()
                                    latestOnNavigate.value.invoke(
                                        "pages/book/car/wbprice/wbprice",
                                        buildPageArguments {
                                            put("title", if (wholesaleCar.value.prices.isNullOrBlank()) "添加批售" else "修改批售")
                                            put("bill", bill.value)
                                            put("wholesaleCar", wholesaleCar.value)
                                        },
                                    )
                                }
                            )
                            InfoRow(
                                label = "车主价（吉车主9.9价）",
                                value = if (((bill.value.sellingPrice) > 0) || (bill.value.sellingPrice).toInt() == -1) (bill.value.sellingPrice).toInt().sellingPrice() else "--",
                                showArrow = true,
                                onArrow = {
                                    leaving.value = true
                                    unregisterEditorRoutePage()
                                    latestOnNavigate.value.invoke(
                                        "pages/book/car/price/price",
                                        buildPageArguments {
                                            put("title", "修改车主价")
                                            // from = 2 tells the target page it was opened from
                                            // this page's owner-price row.
                                            put("from", 2)
                                            put("bill", bill.value)
                                        },
                                    )
                                }
                            )
                        }

                        RemarkBox(
                            bill = bill,
                            controller = priceKeyboardController,
                            activeCursor = activeCursor,
                            onActiveCursor = { activeCursor.value = it },
                        )

                        VisibilityRow(bill, controller = controller)

                        // This leaves room so the last content can scroll clear of SaveBottomBar,
                        // which overlays the bottom of the Box.
                        Spacer(modifier = Modifier.height(100.dp))
                    }
                }
            }
        }
        // Placed after the Column in the Box so it draws on top of the list, pinned to the bottom.
        SaveBottomBar(
            enabled = saveEnabled,
            text = buttonText,
            onClick = {
                savePage(scope, priceKeyboardController, activeCursor, routeState, pageCacheKey, bill, latestOnBack, book)
            },
            modifier = Modifier.align(Alignment.BottomCenter)
        )
        // The picker and the keyboard come last so they draw above both the list and the save bar.
        LabelPicker(controller)
        KeyboardCustom(priceKeyboardController)
    }
}

private const val ROUTE_PRICE_TYPE = "pages/book/car/price-type/price-type"
private const val ROUTE_PRICE_RECORDS = "pages/book/car/price-records/price-records"
private const val ROUTE_IDCARD = "pages/payment/idcard/idcard"
private const val NEGOTIABLE_PRICE = "-1"

/**
 * SupervisorJob keeps one failed collector from cancelling the others; Main.immediate runs work at
 * once when already on the main thread.
 */
private val pricePageCallbackScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)


private const val ModalConfirmText = "\u786e\u5b9a"

private const val OverviewErrorMessage = "\u603b\u89c8\u8d26\u672c\u4ec5\u53ef\u67e5\u770b\u4fe1\u606f\uff01\u5982\u9700\u4fee\u6539/\u5220\u9664/\u65b0\u589e\u4fe1\u606f\u8bf7\u5207\u6362\u5230\u5bf9\u5e94\u7684\u8d26\u672c\u91cc\u64cd\u4f5c\u3002"

private const val SystemErrorDialogTitle = "\u64cd\u4f5c\u5931\u8d25"

/**
 * True only when the bill is open, no target is set and the route grants overview access; any one
 * of these failing blocks edits.
 */
private fun overviewAuth(routeState: MutableState<PriceRouteState>): Boolean =
    !routeState.value.closed &&
        routeState.value.target == null &&
        routeState.value.overviewAuth

/**
 * A blank message falls back to the failure title as the body, so the dialog is never empty.
 */
private fun showMessageDialog(message: String, title: String = "") {
    Uni.showModal(
        title = title,
        content = if (message.isBlank()) SystemErrorDialogTitle else message,
        showCancel = false,
        confirmText = ModalConfirmText,
    )
}

/**
 * Shows at most one dialog and reports why access failed. The checks run in a fixed order: a
 * closed bill wins over a target, and a target wins over the generic overview message.
 */
private fun checkOverviewAuth(routeState: MutableState<PriceRouteState>): Boolean {
    if (overviewAuth(routeState)) return true
    if (routeState.value.closed) {
        showMessageDialog("\u8be5\u8f66\u8f86\u5df2\u5c01\u8d26\uff01\u4ec5\u9650\u67e5\u770b\u65e0\u6cd5\u4fee\u6539\uff1b\u5982\u9700\u4fee\u6539\u8bf7\u8054\u7cfb\u8d26\u672c\u7ba1\u7406\u5458\u89e3\u5c01\u4e4b\u540e\u518d\u64cd\u4f5c\u3002")
        return false
    }
    // Uses the target's name in the message, or a generic word when the name is blank.
    val target = routeState.value.target
    if (target != null) {
        showMessageDialog(
            "\u60a8\u6b63\u5728\u4ee5" +
                (if (target.name.isBlank()) "\u4ed6\u4eba" else target.name) +
                "\u7684\u8eab\u4efd\u67e5\u770b\u8f66\u8f86\u65e0\u6cd5\u64cd\u4f5c\uff01"
        )
        return false
    }
    showMessageDialog(OverviewErrorMessage)
    return false
}

private fun checkModifyPermission(routeState: MutableState<PriceRouteState>): Boolean {
    // The overview check runs first, so the modify-price message only appears when the page is
    // otherwise writable.
    if (!checkOverviewAuth(routeState)) return false
    if (!routeState.value.modifyPrice) {
        showMessageDialog("\u60a8\u6682\u65e0\u6743\u9650\u4fee\u6539\u8f66\u8f86\u6807\u4ef7\uff0c\u8bf7\u8054\u7cfb\u8d26\u672c\u7ba1\u7406\u5458\u5f00\u901a\u6743\u9650")
        return false
    }
    return true
}

private fun ensureRealNameFor(
    realNameRequestedState: MutableState<Boolean>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>,
    action: String,
): Boolean {
    // Always returns false for unverified users, even if they confirm. The caller must stop, and
    // the flag is set before navigating.
    if (UserModel.isRealNameVerified(getUserService().user)) return true
    Uni.showModal(
        content = "\u4ec5\u5b9e\u540d\u7528\u6237\u53ef\u4ee5\u53d1\u5e03" + action,
        showCancel = true,
        cancelText = "\u53d6\u6d88",
        confirmText = ModalConfirmText,
        success = { result: UniShowModalResult ->
            if (result.confirm) {
                realNameRequestedState.value = true
                navigateState.value("pages/payment/idcard/idcard", emptyMap())
            }
        },
    )
    return false
}

// Marks the page dirty only once it has finished its initial load.
private fun touchDirty(readyState: MutableState<Boolean>, dirtyState: MutableState<Boolean>) {
    if (readyState.value) {
        dirtyState.value = true
    }
}

private fun readBill(billState: MutableState<PriceBillData>): PriceBillData = billState.value

private fun setBill(
    cacheKey: String,
    billState: MutableState<PriceBillData>,
    readyState: MutableState<Boolean>,
    dirtyState: MutableState<Boolean>,
    data: PriceBillData,
) {
    // State, cache and dirty flag are updated together so the cached copy matches what the page
    // shows.
    billState.value = data
    PricePageStateCache.save(cacheKey, data)
    touchDirty(readyState, dirtyState)
}

// 0 means no price keyboard is active.
private fun closePriceKeyboards(controller: KeyboardCustomController, activeKeyboardState: MutableState<Int>) {
    controller.close()
    activeKeyboardState.value = 0
}

private fun syncBillToServiceAndCallback(
    billState: MutableState<PriceBillData>,
    routeState: MutableState<PriceRouteState>,
    data: PriceBillData = billState.value,
) {
    // One payload map goes to both the bill service and the event.
    val payload = data.toPayloadMap()
    // Skipped when no bill service is resolved for this route.
    resolveBillService(routeState.value.routeRegistryBillId)?.applyPriceDataFromPage(payload)
    // A blank callback id means no listener, so no event fires.
    if (routeState.value.callbackId.isNotBlank()) {
        EventUtil.fire(routeState.value.callbackId, payload)
    }
}

private suspend fun fetchWholesaleCar(
    billState: MutableState<PriceBillData>,
    wholesaleState: MutableState<WholesaleCarData>,
) {
    // Without a saved bill or a user, the wholesale state is left unchanged.
    if (billState.value.billId <= 0L || currentUserId() <= 0L) return
    try {
        val checkResult = getHttpManager().post(
            "wholesale/check/car",
            mapOf("userId" to currentUserId(), "billId" to billState.value.billId),
        )
        // 800: the car is listed in wholesale and msg carries the wholesale record id.
        if (checkResult.responseCode() != 800) {
            wholesaleState.value = WholesaleCarData()
            return
        }
        val wholesaleId = checkResult["msg"].asLong()
        val detailResult = getHttpManager().post(
            "wholesale/get/carDetails",
            mapOf("userId" to currentUserId(), "id" to wholesaleId),
        )
        // A non-200 response or missing data clears the wholesale state.
        wholesaleState.value = if (detailResult.responseCode() == 200) {
            detailResult.mapValue("data")?.toWholesaleCarData() ?: WholesaleCarData()
        } else {
            WholesaleCarData()
        }
    } catch (e: Exception) {
        logger.error("[BookCarPrice] get wholesale car failed", e.message)
        // A failed request also clears it, so a stale listing is not shown.
        wholesaleState.value = WholesaleCarData()
    }
}


// Outlives the page so that event callbacks can still finish their requests.

private suspend fun modifyPriceType(
    bookState: MutableState<PriceBookData?>,
    billState: MutableState<PriceBillData>,
    cacheKey: String,
    pendingSaveState: MutableState<Boolean>,
    hasChangesState: MutableState<Boolean>,
    isHallPriceType: Boolean,
    modifyAll: Boolean,
    priceType: Int
) {
    // The default price type is stored before the billId check, so it is updated even for an
    // unsaved bill.
    saveDefaultPriceType(
        bookId = readBook(bookState).bookId,
        userId = currentUserId(),
        isHallPriceType = isHallPriceType,
        priceType = priceType
    )
    val currentBill = readBill(billState)
    val nextBill = if (isHallPriceType) {
        currentBill.copy(hallPriceType = priceType)
    } else {
        currentBill.copy(priceType = priceType)
    }
    setBill(cacheKey, billState, pendingSaveState, hasChangesState, nextBill)
    // billId is read back from the stored state after setBill rather than from nextBill.
    val updatedBill = readBill(billState)
    // A bill that has not been saved yet only keeps the change locally.
    if (updatedBill.billId <= 0L) return
    try {
        // Hall and online types have separate endpoints; modifyAll picks the book-wide variant of
        // each.
        val url = when {
            isHallPriceType && modifyAll -> "bill/modify/book/hallPriceType"
            isHallPriceType -> "bill/modify/hallPriceType"
            modifyAll -> "bill/modify/book/priceType"
            else -> "bill/modify/priceType"
        }
        Uni.showLoading("请稍候...")
        val res = httpManager.post(
            url, mapOf(
                "userId" to currentUserId(),
                "billId" to updatedBill.billId,
                "bookId" to readBook(bookState).bookId,
                "priceType" to priceType
            )
        )
        Uni.hideLoading()
        if (res.responseCode() == 200) {
            Uni.showSuccessToast("修改成功")
        } else {
            showMessageDialog(messageText(res, "修改失败"))
        }
    } catch (e: Exception) {
        // Loading must be hidden here too, since the exception may come from the post before line
        // 70 runs.
        Uni.hideLoading()
        logger.error("[BookCarPrice] modify price type failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

private fun openWholesaleDatePicker(
    labelPickerController: LabelPickerController,
    keyboardController: KeyboardCustomController,
    activeKeyboardState: MutableState<Int>,
    routeInfoState: MutableState<PriceRouteState>,
    realNamePendingState: MutableState<Boolean>,
    emitEventState: State<(String, Map<String, Any>) -> Unit>,
    billState: MutableState<PriceBillData>,
    cacheKey: String,
    pendingSaveState: MutableState<Boolean>,
    hasChangesState: MutableState<Boolean>
) {
    Uni.hideKeyboard()
    closePriceKeyboards(keyboardController, activeKeyboardState)
    if (!checkModifyPermission(routeInfoState)) return
    if (!ensureRealNameFor(realNamePendingState, emitEventState, "批发")) return
    // Index 0 is "30天" and index 29 is "1天", so "N天" sits at 30 - N; "7天" is index 23.
    val options = (30 downTo 1).map { day ->
        PickerItem(label = "${day}天", value = day.toString())
    }
    val currentValue = normalizeWholesaleDate(readBill(billState).wholesaleDate)
    // A value missing from the list falls back to index 0, so the picker shows 30 days.
    val index = options.indexOfFirst { it.label == currentValue }.coerceAtLeast(0)
    labelPickerController.open(
        LabelPickerOptions(
            columns = options,
            value = listOf(index),
            onConfirm = onConfirm@{ pickerResult ->
                val selectedText = pickerResult.label.ifBlank {
                    // If the picked item has no label, its first value is used instead.
                    pickerResult.value.firstOrNull().orEmpty()
                }
                val normalizedValue = normalizeWholesaleDate(selectedText)
                // A blank or unchanged date skips setBill, so a no-op pick doesn't count as a
                // change.
                if (normalizedValue.isBlank() || normalizedValue == readBill(billState).wholesaleDate) return@onConfirm
                val nextBill = readBill(billState).copy(wholesaleDate = normalizedValue)
                setBill(cacheKey, billState, pendingSaveState, hasChangesState, nextBill)
            }
        )
    )
}

private fun savePage(
    scope: CoroutineScope,
    keyboardController: KeyboardCustomController,
    activeKeyboardState: MutableState<Int>,
    routeInfoState: MutableState<PriceRouteState>,
    cacheKey: String,
    billState: MutableState<PriceBillData>,
    onBackPressedState: State<() -> Unit>,
    bookState: MutableState<PriceBookData?>,
) {
    Uni.hideKeyboard()
    closePriceKeyboards(keyboardController, activeKeyboardState)
    if (!checkModifyPermission(routeInfoState)) return
    scope.launch {
        // An unsaved bill is handed back to the caller without a request.
        if (readBill(billState).billId <= 0L) {
            syncBillToServiceAndCallback(billState, routeInfoState)
            PricePageStateCache.remove(cacheKey)
            readOnBackPressed(onBackPressedState)()
            return@launch
        }
        try {
            Uni.showLoading("请稍候...")
            val res = httpManager.post(
                "bill/modify/priceInfo",
                readBill(billState).toSaveRequest(bookId = readBook(bookState).bookId, userId = currentUserId())
            )
            Uni.hideLoading()
            when (res.responseCode()) {
                200 -> {
                    syncBillToServiceAndCallback(billState, routeInfoState)
                    // The cached page state for cacheKey is dropped only after a successful save.
                    PricePageStateCache.remove(cacheKey)
                    Uni.showSuccessToast("保存成功")
                    // Leaves the success toast on screen for a second before going back.
                    delay(1000)
                    readOnBackPressed(onBackPressedState)()
                }

                // Code 600 means wholesale details are still required; cancelling keeps the user
                // on this page.
                600 -> {
                    val message = messageText(res, "请完善批发车辆信息")
                    Uni.showModal(
                        title = "批发车辆需填写",
                        content = message,
                        showCancel = true,
                        cancelText = "取消",
                        confirmText = "去填写"
                    ) { modalRes ->
                        if (modalRes.confirm == true) {
                            val billService = resolveBillService(readRoute(routeInfoState).routeRegistryBillId)
                            // Turns on the bill's wholesale hints before going back, if a bill
                            // service is found for the route.
                            billService?.enableWholesaleRequiredHints()
                            EventUtil.fire(
                                "car-create.wholesaleStatus", mapOf(
                                    "isWholesale" to true
                                )
                            )
                            readOnBackPressed(onBackPressedState)()
                        }
                    }
                }

                else -> {
                    showMessageDialog(messageText(res, "保存失败"))
                }
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[BookCarPrice] save failed", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

// One price row: title, type picker, optional type icon, value field, tip and an optional divider.
@Composable
private fun PriceTypeRow(
    title: String,
    typeName: String,
    typeIconUrl: String,
    tip: String,
    value: String,
    cursor: Boolean,
    canEdit: Boolean,
    onTypeTap: () -> Unit,
    onValueTap: () -> Unit,
    onReadonlyTap: () -> Unit,
    showDivider: Boolean,
) {
    // Fixed at 51dp: a 50dp content row plus 1dp for the divider. The height stays 51dp when the
    // divider is hidden, so rows keep the same spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .height(51.dp)
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(50.dp)) {
            // Any tap not taken by the type picker or icon goes here. When editing is off, every
            // tap area sends onReadonlyTap instead.
            Row(
                modifier = Modifier.fillMaxWidth().height(50.dp)
                    .clickable {
                        if (canEdit) {
                            onValueTap()
                        } else {
                            onReadonlyTap()
                        }
                    }
                    .padding(start = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the title and type picker fill the free width, which pushes the
                // icon and value field to the end.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = title,
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = getDisplayService().getFontSize(16f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // This clickable sits inside both paddings, so taps on the 14dp gap or the
                    // 10dp side padding fall through to the outer row and open the value, not the
                    // type picker.
                    Row(
                        modifier = Modifier
                            .padding(start = 14.dp)
                            .height(22.dp)
                            .padding(horizontal = 10.dp)
                            .clickable {
                                if (canEdit) {
                                    onTypeTap()
                                } else {
                                    onReadonlyTap()
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = typeName,
                            color = colorResource(R.color.color_333333),
                            fontSize = getDisplayService().getFontSize(13f).sp,
                            lineHeight = getDisplayService().getFontSize(14f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Icon("\uEAB5", 12f, iconColor = colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(start = 3.dp))
                    }
                }
                // A blank or whitespace-only URL hides the icon box, so no empty 38dp slot is
                // left.
                if (typeIconUrl.isNotBlank()) {
                    Box(
                        modifier = Modifier
                            .width(38.dp)
                            .height(50.dp)
                            .padding(end = 6.dp)
                            .clickable {
                                if (canEdit) {
                                    onTypeTap()
                                } else {
                                    onReadonlyTap()
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        AsyncImage(
                            model = typeIconUrl,
                            contentDescription = null,
                            modifier = Modifier.width(32.dp).height(20.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                PriceValueField(value = value, cursor = cursor)
            }
            // The tip is layered over the bottom of the 50dp row instead of stacked below it. Long
            // tips are cut to one line and do not grow the row.
            Text(
                text = tip,
                modifier = Modifier.align(Alignment.BottomStart).padding(start = 15.dp, bottom = 2.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(10f).sp,
                lineHeight = getDisplayService().getFontSize(11f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        if (showDivider) {
            // The 15dp start padding lines the divider up with the title text.
            Row(
                modifier = Modifier.fillMaxWidth().height(1.dp).padding(start = 15.dp),
                verticalAlignment = Alignment.Top,
            ) {
                HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
            }
        }
    }
}

/**
 * The badge is 30dp square, whether it is the animated one or the still one.
 */
private const val RESEARCH_ONSALE_GIF_SIZE = 30
/**
 * This is also the font size of the tip line.
 */
private const val RESEARCH_ONSALE_GIF_TEXT_SIZE = 10f
private const val RESEARCH_PRICE_TITLE_FONT_SIZE = 15f

@Composable
private fun PriceValueField(
    value: String,
    showCursor: Boolean
) {
    // "-1" marks a price open to negotiation
    val displayValue = when {
        // A blank value is checked first and shows nothing. Only the exact string "-1" becomes the
        // negotiable label.
        value.isBlank() -> ""
        value == "-1" -> "面议"
        else -> value
    }
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box is a fixed 75dp wide with content aligned to the end, so digits sit against the
        // cursor. A long value is cut with an ellipsis, never widened.
        Row(
            modifier = Modifier
                .width(75.dp)
                .height(35.dp)
                .background(
                    colorResource(R.color.color_F0F0F0),
                    shape = RoundedCornerShape(4.dp)
                )
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = displayValue,
                color = colorResource(R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The cursor comes after the text, so it marks the end of the value.
            if (showCursor) {
                GifResourceImage(
                    resId = R.drawable.cursor,
                    modifier = Modifier
                        .padding(start = 2.dp)
                        .width(1.dp)
                        .height(16.dp)
                )
            }
        }

        // Alpha 0 hides the unit for "-1" but keeps its width, so the value box stays where it is
        // whether or not the price is negotiable.
        Text(
            text = "万元",
            modifier = Modifier
                .alpha(if (value == "-1") 0f else 1f)
                .padding(start = 7.5.dp, end = 15.dp),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(12f).sp,
            maxLines = 1,
        )
    }
}

@Composable
private fun WholesaleDateRow(
    wholesaleDate: String,
    canEdit: Boolean,
    onTap: () -> Unit,
    onReadonlyTap: () -> Unit
) {
    val hasDate = wholesaleDate.isNotBlank()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable {
                // The row is tappable even when editing is off. Read-only taps go to their own
                // callback rather than being ignored.
                if (canEdit) onTap() else onReadonlyTap()
            }
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "批发期限",
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Normal
        )
        // Pushes the date text and arrow icon to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        // normalizeWholesaleDate only runs on a non-blank date. A blank or whitespace-only date
        // shows the grey placeholder instead.
        Text(
            text = if (hasDate) "剩余${normalizeWholesaleDate(wholesaleDate)}" else "未上架全国批发",
            modifier = Modifier.padding(end = 10.dp),
            color = colorResource(
                if (hasDate) R.color.color_000000 else R.color.color_A9A9A9
            ),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = if (hasDate) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon("\uEAB5", iconSize = 12f, iconColor = colorResource(R.color.color_8B8B8B))
    }
}

@Composable
private fun SectionGap() {
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(7.5.dp)
            .background(colorResource(id = R.color.color_F0F0F0))
    )
}

/**
 * Any one of the role literal, manager role or adjustPrice flag is enough.
 */
private fun canAdjustPrice(book: PriceBookData): Boolean {
    return book.bookRole == "管理员" || book.managerRole || book.adjustPrice
}

// Merges the nested "data" map into the top level of the route arguments.
private fun flattenedRouteMap(source: Map<String, Any?>): MutableMap<String, Any?> {
    val result = source.toMutableMap()
    // Keys inside the nested "data" map overwrite top-level keys of the same name, because they
    // are copied in last.
    asMap(source["data"])?.let { result.putAll(it) }
    return result
}

private fun toPriceRouteState(route: Map<String, Any?>): PriceRouteState {
    val r = flattenedRouteMap(route)
    val routeBookId = asLong(r["bookId"])
    // Falls back to the generic "id" key when "billId" is absent.
    val routeBillId = asLong(r["billId"], asLong(r["id"]))
    val bill = resolveBillService(routeBillId)
    val directBook = toPriceBookData(asMap(r["book"]))
    val mapBook = toPriceBookData(asMap(bill?.routeParams?.get("book")))
    // A positive route bookId wins; otherwise the bookId from the bill's stored route params is
    // used.
    val resolvedBookId = routeBookId.takeIf { it > 0L } ?: asLong(bill?.routeParams?.get("bookId"))
    val sourceBook = when {
        // The route's own book is used only if it has an id or a role; otherwise the book from the
        // bill's route params is used.
        directBook.bookId > 0L || directBook.bookRole.isNotBlank() -> directBook
        else -> mapBook
    }
    val book = sourceBook.copy(bookId = sourceBook.bookId.takeIf { it > 0L } ?: resolvedBookId)
    val bookInfo = when {
        bill != null -> toPriceBillData(bill.bill)
        else -> toPriceBillData(asMap(r["bill"]))
    }.let { item ->
        when {
            // A missing or non-positive bill id takes the route's id when that is positive;
            // negative ids become 0.
            item.billId <= 0L && routeBillId > 0L -> item.copy(billId = routeBillId)
            else -> item.copy(billId = item.billId.coerceAtLeast(0L))
        }
    }
    val overviewAuth = when {
        // An explicit route flag wins over the service lookup, even when it is false.
        r.containsKey("overviewAuth") -> asBoolean(r["overviewAuth"], true)
        else -> bookService.overviewAuth(book.bookId.takeIf { it > 0L } ?: bookService.bookId)
    }
    val modifyPrice = asBoolean(r["modifyPrice"], canAdjustPrice(book))
    val wholesaleCar = toWholesaleCarData(asMap(r["wholesaleCar"]))
    val target = asMap(r["target"])?.let(::toPriceTargetData)
    // A non-blank "event" takes precedence over "callbackId".
    val callbackId = asString(r["event"]).ifBlank { asString(r["callbackId"]) }
    return PriceRouteState(
        book = book,
        bill = bookInfo,
        wholesaleCar = wholesaleCar,
        target = target,
        storedBillId = routeBillId,
        callbackId = callbackId,
        modifyPrice = modifyPrice || canAdjustPrice(book),
        canModifyBasicInfo = asBoolean(r["canModifyBasicInfo"], true),
        canModifyInfo = asBoolean(r["canModifyInfo"], true),
        modifyMaintenance = asBoolean(r["modifyMaintenance"], true),
        showSaleMoney = asBoolean(r["showSaleMoney"], true),
        showPrice = asBoolean(r["showPrice"], true),
        overviewAuth = overviewAuth,
        closed = asBoolean(r["closed"], false),
    )
}

private fun toPriceBookData(source: Map<String, Any?>?): PriceBookData {
    val value = source ?: return PriceBookData()
    val owner = asMap(value["owner"])
    return PriceBookData(
        bookId = asLong(value["bookId"]),
        bookRole = asString(value["bookRole"]),
        managerRole = asBoolean(value["managerRole"], false),
        adjustPrice = asBoolean(value["adjustPrice"], false),
        ownerPhone = asString(owner?.get("phone")),
    )
}

@Composable
private fun SaveBottomBar(active: Boolean, text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).navigationBarsPadding()) {
        HorizontalDivider(modifier = Modifier.align(Alignment.TopCenter), thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        // 54dp height is 6dp top padding, the 42dp button and 6dp bottom padding; the 21dp corner
        // radius is half of 42, giving a pill shape.
        Box(Modifier.fillMaxWidth().height(54.dp).padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 6.dp), contentAlignment = Alignment.TopStart) {
            Box(
                modifier = Modifier.fillMaxWidth().height(42.dp).background(colorResource(if (active) R.color.color_C40000 else R.color.color_A9A9A9), RoundedCornerShape(21.dp)).clickable(
                    onClick = onClick,
                ),
                contentAlignment = Alignment.Center,
            ) {
                Text(text, color = Color.White, fontSize = displayService.getFontSize(16f).sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

private fun Map<String, Any?>?.toPriceBillData(): PriceBillData {
    // A null map yields a default PriceBillData. Missing or mistyped fields become defaults
    // instead of throwing.
    if (this == null) return PriceBillData()
    return PriceBillData(
        billId = asLong(this["billId"]),
        billType = asString(this["billType"]),
        firstLicenceDate = asString(this["firstLicenceDate"]),
        departureDate = asString(this["departureDate"]),
        carType = asString(this["carType"]),
        truckType = asString(this["truckType"]),
        carSystem = asString(this["carSystem"]),
        priceType = asInt(this["priceType"]),
        hallPriceType = asInt(this["hallPriceType"]),
        externalBiddingPrice = asString(this["externalBiddingPrice"]),
        hallPrice = asString(this["hallPrice"]),
        staffMoney = asString(this["staffMoney"]),
        staffPrice = asInt(this["staffPrice"]),
        staffSaleMoney = asString(this["staffSaleMoney"]),
        floorPrice = asString(this["floorPrice"]),
        colleaguePrice = asString(this["colleaguePrice"]),
        wholesalePrice = asString(this["wholesalePrice"]),
        wholesaleDate = normalizeWholesaleDate(asString(this["wholesaleDate"])),
        staffRemarks = asString(this["staffRemarks"]),
        storeRemarks = asString(this["storeRemarks"]),
        colleagueRemarks = asString(this["colleagueRemarks"]),
        wholesaleRemarks = asString(this["wholesaleRemarks"]),
        wholesaleTransfer = asString(this["wholesaleTransfer"]),
        showWholesaleCondition = asBoolean(this["showWholesaleCondition"]),
        showWholesaleMaintenance = asBoolean(this["showWholesaleMaintenance"]),
        maintenanceUrl = asString(this["maintenanceUrl"]),
        claimSettlement = asString(this["claimSettlement"]),
        batteryReport = asString(this["batteryReport"]),
        showColleagueMaintenance = asBoolean(this["showColleagueMaintenance"])
    )
}

/**
 * The wholesaleTransfer and show* flags are not set here, so they keep PriceBillData's defaults.
 */
private fun BillDetail.toPriceBillData(): PriceBillData {
    return PriceBillData(
        billId = billId,
        billType = billType,
        firstLicenceDate = firstLicenceDate,
        departureDate = departureDate,
        carType = carType,
        truckType = truckType,
        carSystem = carSystem,
        priceType = priceType,
        hallPriceType = hallPriceType,
        externalBiddingPrice = externalBiddingPrice,
        hallPrice = hallPrice,
        staffMoney = staffMoney,
        staffPrice = staffPrice,
        staffSaleMoney = staffSaleMoney,
        floorPrice = floorPrice,
        colleaguePrice = colleaguePrice,
        wholesalePrice = wholesalePrice,
        wholesaleDate = normalizeWholesaleDate(wholesaleDate),
        staffRemarks = staffRemarks,
        storeRemarks = storeRemarks,
        colleagueRemarks = colleagueRemarks,
        wholesaleRemarks = wholesaleRemarks,
        maintenanceUrl = maintenanceUrl,
        claimSettlement = claimSettlement,
        batteryReport = batteryReport
    )
}

private fun Map<String, Any?>?.toWholesaleCarData(): WholesaleCarData {
    if (this == null) {
        return WholesaleCarData()
    }
    return WholesaleCarData(
        id = asLong(this["id"], 0L),
        days = asString(this["days"])
    )
}

private fun Map<String, Any?>.toPriceTargetData(): PriceTargetData {
    return PriceTargetData(
        name = asString(this["name"]),
        bookRole = asString(this["bookRole"])
    )
}

private fun PriceBillData.toPayloadMap(): Map<String, Any?> {
    return mapOf(
        "priceType" to priceType,
        "externalBiddingPrice" to externalBiddingPrice,
        "hallPriceType" to hallPriceType,
        "hallPrice" to hallPrice,
        "staffMoney" to staffMoney,
        "staffPrice" to staffPrice,
        "staffSaleMoney" to staffSaleMoney,
        "floorPrice" to floorPrice,
        "colleaguePrice" to colleaguePrice,
        "staffRemarks" to staffRemarks,
        "storeRemarks" to storeRemarks,
        "colleagueRemarks" to colleagueRemarks,
        "wholesalePrice" to wholesalePrice,
        "wholesaleDate" to wholesaleDate,
        "wholesaleRemarks" to wholesaleRemarks
    )
}

private fun PriceBillData.toSaveRequest(bookId: Long, userId: Long): Map<String, Any?> {
    // On duplicate keys the right-hand map wins, so the ids always override payload entries.
    return toPayloadMap() + mapOf(
        "billId" to billId,
        "bookId" to bookId,
        "userId" to userId
    )
}

private fun PriceBillData.carSystemText(): String {
    val prefix = when {
        billType != "新车" && firstLicenceDate.isNotBlank() -> "${firstLicenceDate} "
        billType == "新车" && departureDate.isNotBlank() -> "${departureDate}出厂 "
        else -> ""
    }
    // Private cars and motorcycles skip truckType. trim() only strips the ends, so an empty prefix
    // or carSystem leaves no stray outer space, e.g. prefix "" + "T S" gives "T S".
    val carSystemText = when {
        carType == "私家车" || carType == "摩托车" -> carSystem
        truckType.isBlank() -> carSystem
        else -> "$truckType $carSystem"
    }
    return "$prefix$carSystemText".trim()
}

private fun currentUserId(): Long {
    // A zero or negative runtime id falls back to the logged-in user's id.
    return userService.runtimeUserId?.takeIf { it > 0L } ?: userService.user.userId
}

private fun resolveBillService(billId: Long): BillService? {
    return when {
        // Id 0 skips the registry. Negative ids are still looked up.
        billId == 0L ->
            null

        else ->
            serviceRegistry.getBillService(billId)
    }
}

// Key made of book id, bill id and the route event (or callback id).
private fun pricePageCacheKey(params: Map<String, Any?>): String {
    // The id falls back from route billId to route id to bill.billId, but only when a value is
    // missing or unparseable. An explicit 0 is kept, so with no event or callbackId the key reads
    // like "12|0|".
    val route = params.flattenedRouteMap()
    val bill = asMap(route["bill"])
    val book = asMap(route["book"])
    // A String "id" like "34" parses, while "34a" falls through to bill.billId.
    val billId = asLong(route["billId"], asLong(route["id"], asLong(bill?.get("billId"))))
    val bookId = asLong(route["bookId"], asLong(book?.get("bookId")))
    val event = asString(route["event"]).ifBlank { asString(route["callbackId"]) }
    return "$bookId|$billId|$event"
}

private fun PriceBillData.matchesRouteBill(routeBill: PriceBillData): Boolean {
    // An id of zero or less on either side counts as a match, so only two different positive ids
    // mismatch.
    return billId <= 0L || routeBill.billId <= 0L || billId == routeBill.billId
}

// For a new bill, unset price types fall back to the ones last saved for this book and user.
private fun applyDefaultPriceType(bill: PriceBillData, bookId: Long, userId: Long): PriceBillData {
    // Only new bills (billId <= 0) with a known book and user are filled in, and a saved type only
    // replaces a zero type.
    if (bill.billId > 0L || userId <= 0L || bookId <= 0L) return bill
    return bill.copy(
        priceType = if (bill.priceType != 0) bill.priceType else asInt(StorageUtil.getInstance().getSync("BillPricetype-$bookId-$userId", 0)),
        hallPriceType = if (bill.hallPriceType != 0) bill.hallPriceType else asInt(StorageUtil.getInstance().getSync("BillHallPricetype-$bookId-$userId", 0))
    )
}

private fun saveDefaultPriceType(bookId: Long, userId: Long, hall: Boolean, type: Int) {
    if (userId <= 0L || bookId <= 0L) return
    // The key format must match the one read in applyDefaultPriceType, or saved defaults are never
    // picked up.
    val key = if (!hall) "BillPricetype-$bookId-$userId" else "BillHallPricetype-$bookId-$userId"
    StorageUtil.getInstance().put(key, type)
}

// A bare number of days gets the day unit appended.
private fun normalizeWholesaleDate(value: String): String {
    val text = value.trim()
    if (text.isBlank()) return ""
    // "7" becomes "7天". " 7天 " becomes "7天". "7d" is returned trimmed but otherwise unchanged.
    if (text.endsWith("天")) return text
    return if (text.all { it.isDigit() }) "${text}天" else text
}

private fun Map<String, Any?>.responseCode(): Int {
    // "status" is used only when "code" is absent or unparseable. If both are absent the result is
    // 0.
    return asInt(this["code"], asInt(this["status"]))
}

private fun Map<String, Any?>.messageText(fallback: String): String {
    return asString(this["msg"], fallback)
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    return asMap(this[key])
}

/**
 * A String is parsed as a JSON object, and invalid JSON gives null. Map keys are stringified with
 * toString().
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) {
        return null
    }
    return when (value) {
        is Map<*, *> ->
            value.entries.associate { entry ->
                entry.key.toString() to entry.value
            }

        is JSONObject ->
            value.toMapValue()

        is String ->
            runCatching { JSONObject(value).toMapValue() }.getOrNull()

        else ->
            null
    }
}

/**
 * Nested objects and arrays are converted recursively, so callers see only Map, List and Kotlin
 * null.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(normalizeJsonValue(opt(index)))
        }
    }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null,
        JSONObject.NULL ->
            null

        is JSONObject ->
            value.toMapValue()

        is JSONArray ->
            value.toListValue()

        else ->
            value
    }
}

/**
 * Strings are returned as-is, even when blank. Maps, lists and other types give the fallback.
 */
private fun asString(value: Any?, fallback: String = ""): String {
    return when (value) {
        null,
        JSONObject.NULL ->
            fallback

        is String ->
            value

        is Number,
        is Boolean ->
            value.toString()

        else ->
            fallback
    }
}

/**
 * A Double is truncated (3.9 gives 3), but the String "3.9" fails to parse and gives the fallback.
 */
private fun asLong(value: Any?, fallback: Long = 0L): Long {
    return when (value) {
        null,
        JSONObject.NULL ->
            fallback

        is Number ->
            value.toLong()

        is String ->
            value.toLongOrNull() ?: fallback

        is Boolean ->
            if (value) 1L else 0L

        else ->
            fallback
    }
}

/**
 * Number.toInt() on a Long outside the Int range does not clamp to the Int bounds.
 */
private fun asInt(value: Any?, fallback: Int = 0): Int {
    return when (value) {
        null,
        JSONObject.NULL ->
            fallback

        is Number ->
            value.toInt()

        is String ->
            value.toIntOrNull() ?: fallback

        is Boolean ->
            if (value) 1 else 0

        else ->
            fallback
    }
}

/**
 * A Number is true only when toInt() is 1, so 2 is false and 1.5 is true. Strings other than
 * 1/0/true/false (case-insensitive) give the fallback.
 */
private fun asBoolean(value: Any?, fallback: Boolean = false): Boolean {
    return when (value) {
        null,
        JSONObject.NULL ->
            fallback

        is Boolean ->
            value

        is Number ->
            value.toInt() == 1

        is String ->
            when (value.trim().lowercase()) {
                "1",
                "true" ->
                    true

                "0",
                "false" ->
                    false

                else ->
                    fallback
            }

        else ->
            fallback
    }
}
