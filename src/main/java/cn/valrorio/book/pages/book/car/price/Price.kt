/*
 * Builds the car price editing screen and the helpers it needs. Route arguments are flattened and
 * parsed into a PriceRouteState, whose book and bill seed the Compose state that PriceContentCard
 * renders. Each tap first passes checkModifyPermission, and for colleague and wholesale fields
 * also ensureRealNameFor, before it opens the custom number keyboard, the day picker or the price
 * type page. Every edit goes through setBill, which updates state, writes PricePageStateCache and
 * marks the page dirty once it has loaded. Saving either hands the payload back to the registered
 * BillService and callback event for an unsaved bill, or posts it to the server first and then
 * does so. Price type choices come back through a one-shot EventUtil listener and are applied in a
 * scope that is not tied to the page.
 */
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
import kotlinx.coroutines.CancellationException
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

/**
 * Route params are parsed twice: once synchronously, so the first frame already has book, bill and
 * wholesale data, and again in LaunchedEffect(params), which also applies the stored default price
 * types and resets the dirty flags. All mutable page state lives in MutableState holders that are
 * passed by reference into the top-level helpers below, so those helpers can read and write page
 * state without being composables. onBack and onNavigate are wrapped with rememberUpdatedState so
 * that callbacks finishing after a recomposition call the current lambdas.
 */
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
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val controller = remember { LabelPickerController() }
    val priceKeyboardController = remember { KeyboardCustomController() }
    // The key combines book id, bill id and event or callback id, so state that is remembered with
    // it is rebuilt only when one of those identifiers changes, not on every new params map.
    val pageCacheKey = remember(params) { pricePageCacheKey(params) }

    val routeState = remember(pageCacheKey) {
        mutableStateOf(toPriceRouteState(params))
    }

    val book = remember(pageCacheKey) {
        mutableStateOf<PriceBookData?>(routeState.value.book)
    }
    val bill = remember(pageCacheKey) {
        // A bill cached under the same key from an earlier visit wins over the route bill, so
        // unsaved edits reappear on the first frame; LaunchedEffect later drops the cached copy if
        // its bill id no longer matches.
        mutableStateOf(PricePageStateCache.get(pageCacheKey) ?: routeState.value.bill)
    }
    val wholesaleCar = remember(pageCacheKey) {
        mutableStateOf(routeState.value.wholesaleCar)
    }
    // isDirty drives the bottom bar colour, and isLoaded gates touchDirty. Neither flag is keyed,
    // so they survive a key change until LaunchedEffect resets them.
    val isDirty = remember { mutableStateOf(false) }
    val isLoaded = remember { mutableStateOf(false) }
    // Holds the id of the number keyboard whose field shows the blinking cursor: 1 online, 2 staff
    // money, 3 floor, 4 colleague, 5 hall, 6 wholesale, 0 none.
    val activeCursor = remember { mutableStateOf(0) }
    val realNameRequested = remember { mutableStateOf(false) }
    // Set before navigating to the price type or price record page; cleared by the price type
    // callback or by the next ON_RESUME of the lifecycle owner.
    val pageLoading = remember { mutableStateOf(false) }
    // Pairs of event name and listener id for price type listeners that have not fired yet;
    // openPriceType adds them and its callback removes them.
    val eventUnsubs = remember { mutableStateListOf<Pair<String, String>>() }

    // Listeners still waiting for a price type choice are removed when the page leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            eventUnsubs.toList().forEach { (name, id) -> EventUtil.off(name, id) }
            eventUnsubs.clear()
        }
    }

    // Runs again whenever params change. The states are assigned in order: route, book, bill,
    // wholesale, then flags, so the bill shown is never paired with an older book.
    LaunchedEffect(params) {
        val nextRouteState = toPriceRouteState(params)
        val nextBill = applyDefaultPriceType(
            bill = nextRouteState.bill,
            bookId = nextRouteState.book.bookId,
            userId = currentUserId()
        )
        routeState.value = nextRouteState
        book.value = nextRouteState.book
        // Example: cache holds bill 42 and the route brings 42, so the cached edits are kept; if
        // the route brings 43, the cache is ignored. A new bill with id 0 on either side always
        // matches.
        val cachedBill = PricePageStateCache.get(pageCacheKey)?.takeIf {
            it.matchesRouteBill(nextBill)
        }
        bill.value = cachedBill ?: nextBill
        wholesaleCar.value = nextRouteState.wholesaleCar
        isDirty.value = false
        // Resetting both flags makes the freshly applied bill the clean baseline. Until the
        // launched child below sets isLoaded after one frame, any setBill call leaves isDirty
        // false.
        isLoaded.value = false

        launch {
            // Mark the page loaded once the first frame has passed
            withFrameNanos { }
            isLoaded.value = true
        }

        // Runs after the flags are reset and suspends inside this effect, so a new params value
        // cancels a pending wholesale lookup together with the rest of the effect.
        fetchWholesaleCar(bill, wholesaleCar)
    }

    // Each resume clears the loading flag set before a child page was opened.
    DisposableEffect(lifecycleOwner) {
        BookCarPricePricePage_lambda_61_lambda_60(lifecycleOwner, pageLoading)
    }

    // The result both blocks leaving through PromptBlockEffect and makes NavBar ask before going
    // back, offering onSave as the way to keep the edits.
    val hasUnsavedChanges = rememberHasUnsavedChanges(bill.value, isLoaded.value, pageCacheKey)
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("car-price"),
        blocked = hasUnsavedChanges,
        reason = "车辆标价编辑中",
    )
    // A bill id of zero or below means the car has not been saved yet, so the button only confirms
    // the values back to the caller; otherwise it saves them to the server.
    val buttonText = if (bill.value.billId <= 0L) "确定" else "保存"
    // Both the route permission and the overview check must hold; for example, modifyPrice true on
    // a closed book still gives canEdit false, and every field then routes taps to the read-only
    // handler.
    val canEdit = routeState.value.modifyPrice && overviewAuth(routeState)
    // savePage reads latestOnBack at call time, so a save that finishes after a recomposition
    // still leaves through the current back callback.
    val onSave = {
        savePage(scope, priceKeyboardController, activeCursor, routeState, pageCacheKey, bill, latestOnBack, book)
    }
    // customKeyboardPan sits on the outer Box that also hosts the custom keyboard, the picker and
    // the bottom bar, so those overlays share its bounds with the scrolling content.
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
                    BookCarPricePricePage_lambda_101_lambda_99_lambda_64(bill, book, latestOnNavigate, pageLoading, priceKeyboardController, activeCursor)
                },
                confirmUnsavedChanges = hasUnsavedChanges,
                onSaveUnsavedChanges = onSave,
            )
            // weight(1f) gives the list the height left after the nav bar; the bottom bar is not
            // part of this Column and overlays the list's lower edge.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f).background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                item(key = "price_card") {
                    // Every tap handler is built from the same page states, so the card itself
                    // stays stateless. Remark taps return the permission result, while value taps
                    // open keyboards or pages.
                    PriceContentCard(
                        bill.value,
                        wholesaleCar.value,
                        routeState.value.showSaleMoney,
                        canEdit,
                        UserModel.isRealNameVerified(getUserService().user),
                        activeCursor.value,
                        onPriceTypeTap = {
                            openPriceType(eventUnsubs, pageLoading, priceKeyboardController, activeCursor, routeState, book, bill, pageCacheKey, isLoaded, isDirty, latestOnNavigate, false)
                        },
                        onHallPriceTypeTap = {
                            openPriceType(eventUnsubs, pageLoading, priceKeyboardController, activeCursor, routeState, book, bill, pageCacheKey, isLoaded, isDirty, latestOnNavigate, true)
                        },
                        onOnlinePriceTap = {
                            BookCarPricePricePage_openOnlinePriceKeyboard(routeState, bill, pageCacheKey, isLoaded, isDirty, priceKeyboardController, activeCursor)
                        },
                        onHallPriceTap = {
                            BookCarPricePricePage_openHallPriceKeyboard(routeState, bill, pageCacheKey, isLoaded, isDirty, priceKeyboardController, activeCursor)
                        },
                        onFloorPriceTap = {
                            BookCarPricePricePage_openFloorPriceKeyboard(routeState, bill, pageCacheKey, isLoaded, isDirty, priceKeyboardController, activeCursor)
                        },
                        onStaffMoneyTap = {
                            BookCarPricePricePage_openStaffMoneyKeyboard(routeState, bill, pageCacheKey, isLoaded, isDirty, priceKeyboardController, activeCursor)
                        },
                        onColleaguePriceTap = {
                            BookCarPricePricePage_openColleaguePriceKeyboard(routeState, realNameRequested, latestOnNavigate, bill, pageCacheKey, isLoaded, isDirty, priceKeyboardController, activeCursor)
                        },
                        onWholesalePriceTap = {
                            BookCarPricePricePage_openWholesalePriceKeyboard(routeState, realNameRequested, latestOnNavigate, bill, pageCacheKey, isLoaded, isDirty, priceKeyboardController, activeCursor)
                        },
                        onWholesaleDateTap = remember(routeState, bill, pageCacheKey) {
                            OpenWholesaleDatePickerAction(controller, priceKeyboardController, activeCursor, routeState, realNameRequested, latestOnNavigate, bill, pageCacheKey, isLoaded, isDirty)
                        },
                        onStoreRemarksTap = {
                            closePriceKeyboards(priceKeyboardController, activeCursor)
                            checkModifyPermission(routeState)
                        },
                        onStoreRemarksChange = { setBill(pageCacheKey, bill, isLoaded, isDirty, readBill(bill).copy(storeRemarks = it)) },
                        onStaffRemarksTap = {
                            closePriceKeyboards(priceKeyboardController, activeCursor)
                            checkModifyPermission(routeState)
                        },
                        onStaffRemarksChange = { setBill(pageCacheKey, bill, isLoaded, isDirty, readBill(bill).copy(staffRemarks = it)) },
                        onColleagueRemarksTap = {
                            closePriceKeyboards(priceKeyboardController, activeCursor)
                            checkModifyPermission(routeState) && ensureRealNameFor(realNameRequested, latestOnNavigate, "同行内网")
                        },
                        onColleagueRemarksChange = { setBill(pageCacheKey, bill, isLoaded, isDirty, readBill(bill).copy(colleagueRemarks = it)) },
                        onWholesaleRemarksTap = {
                            closePriceKeyboards(priceKeyboardController, activeCursor)
                            checkModifyPermission(routeState) && ensureRealNameFor(realNameRequested, latestOnNavigate, "批发")
                        },
                        onWholesaleRemarksChange = { setBill(pageCacheKey, bill, isLoaded, isDirty, readBill(bill).copy(wholesaleRemarks = it)) },
                        onReadonlyTap = { checkModifyPermission(routeState) },
                    )
                    // The 100dp tail lets the last remarks card scroll clear of the bottom bar,
                    // which is drawn on top of the list.
                    Spacer(modifier = Modifier.height(100.dp))
                }
            }
        }
        // active only changes the bar colour; the bar calls onSave whether or not the page is
        // dirty.
        SaveBottomBar(
            active = isDirty.value,
            text = buttonText,
            onClick = onSave,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
        // Placed last in the Box so the picker and keyboard draw above the list and the bottom
        // bar.
        LabelPicker(controller)
        KeyboardCustom(priceKeyboardController)
    }
}

private const val ROUTE_PRICE_TYPE = "pages/book/car/price-type/price-type"
private const val ROUTE_PRICE_RECORDS = "pages/book/car/price-records/price-records"
private const val ROUTE_IDCARD = "pages/payment/idcard/idcard"
private const val NEGOTIABLE_PRICE = "-1"

/**
 * Not tied to any composition: price type results that arrive after the page leaves can still
 * finish their request. SupervisorJob keeps one failed child from cancelling the others, and
 * Main.immediate runs state writes on the main thread without redispatching when already there.
 */
private val pricePageCallbackScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)


private const val ModalConfirmText = "\u786e\u5b9a"

private const val OverviewErrorMessage = "\u603b\u89c8\u8d26\u672c\u4ec5\u53ef\u67e5\u770b\u4fe1\u606f\uff01\u5982\u9700\u4fee\u6539/\u5220\u9664/\u65b0\u589e\u4fe1\u606f\u8bf7\u5207\u6362\u5230\u5bf9\u5e94\u7684\u8d26\u672c\u91cc\u64cd\u4f5c\u3002"

private const val SystemErrorDialogTitle = "\u64cd\u4f5c\u5931\u8d25"

/**
 * Editing needs an open book, no view-as target and overview permission from the route; all three
 * must hold.
 */
private fun overviewAuth(routeState: MutableState<PriceRouteState>): Boolean =
    !routeState.value.closed &&
        routeState.value.target == null &&
        routeState.value.overviewAuth

/**
 * Shows a single-button modal; a blank message is replaced by SystemErrorDialogTitle so the dialog
 * is never empty.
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
 * The dialogs are checked in a fixed order, closed book first, then view-as target, then the
 * generic overview message, so only one reason is shown even when several apply. A target with a
 * blank name gets a generic word in place of the name.
 */
private fun checkOverviewAuth(routeState: MutableState<PriceRouteState>): Boolean {
    if (overviewAuth(routeState)) return true
    if (routeState.value.closed) {
        showMessageDialog("\u8be5\u8f66\u8f86\u5df2\u5c01\u8d26\uff01\u4ec5\u9650\u67e5\u770b\u65e0\u6cd5\u4fee\u6539\uff1b\u5982\u9700\u4fee\u6539\u8bf7\u8054\u7cfb\u8d26\u672c\u7ba1\u7406\u5458\u89e3\u5c01\u4e4b\u540e\u518d\u64cd\u4f5c\u3002")
        return false
    }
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

/**
 * Overview checks run first, so a closed book reports that state rather than the missing price
 * permission. Returns true only when both pass.
 */
private fun checkModifyPermission(routeState: MutableState<PriceRouteState>): Boolean {
    if (!checkOverviewAuth(routeState)) return false
    if (!routeState.value.modifyPrice) {
        showMessageDialog("\u60a8\u6682\u65e0\u6743\u9650\u4fee\u6539\u8f66\u8f86\u6807\u4ef7\uff0c\u8bf7\u8054\u7cfb\u8d26\u672c\u7ba1\u7406\u5458\u5f00\u901a\u6743\u9650")
        return false
    }
    return true
}

/**
 * Returns false whenever the user is not verified, even if they confirm, so the caller's action
 * never runs in that tap; after confirming, the flag is set and the identity page is opened.
 */
private fun ensureRealNameFor(
    realNameRequestedState: MutableState<Boolean>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>,
    action: String,
): Boolean {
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

/**
 * A null book reads as a default PriceBookData, whose bookId callers then test against zero.
 */
private fun readBook(bookState: MutableState<PriceBookData?>): PriceBookData = bookState.value ?: PriceBookData()

/**
 * The single write path for bill edits. State is updated before the cache so the UI reacts first,
 * then the cache copy lets the next page start restore the edit; touchDirty marks the page dirty
 * only after the first frame.
 */
private fun setBill(
    cacheKey: String,
    billState: MutableState<PriceBillData>,
    readyState: MutableState<Boolean>,
    dirtyState: MutableState<Boolean>,
    data: PriceBillData,
) {
    billState.value = data
    PricePageStateCache.save(cacheKey, data)
    touchDirty(readyState, dirtyState)
}

// 0 means no price keyboard is active.
private fun closePriceKeyboards(controller: KeyboardCustomController, activeKeyboardState: MutableState<Int>) {
    // Closing also resets activeCursor to 0, so no field keeps showing the cursor after another
    // action takes over.
    controller.close()
    activeKeyboardState.value = 0
}

/**
 * Two independent outlets receive the same payload: the BillService registered under the route
 * bill id, skipped when that id is 0, and the callback event, skipped when the id is blank. Both
 * can fire.
 */
private fun syncBillToServiceAndCallback(
    billState: MutableState<PriceBillData>,
    routeState: MutableState<PriceRouteState>,
    data: PriceBillData = billState.value,
) {
    val payload = data.toPayloadMap()
    resolveBillService(routeState.value.routeRegistryBillId)?.applyPriceDataFromPage(payload)
    if (routeState.value.callbackId.isNotBlank()) {
        EventUtil.fire(routeState.value.callbackId, payload)
    }
}

/**
 * Two requests: the check request tells whether the bill is listed in wholesale, and only then the
 * detail request loads the record. Any other code, a failed detail request or an exception resets
 * the state to an empty WholesaleCarData, whose id 0 renders as unpublished.
 */
private suspend fun fetchWholesaleCar(
    billState: MutableState<PriceBillData>,
    wholesaleState: MutableState<WholesaleCarData>,
) {
    // Without a saved bill or a signed-in user there is nothing to look up, and the previous
    // wholesale state is kept as is.
    if (billState.value.billId <= 0L || currentUserId() <= 0L) return
    try {
        val checkResult = getHttpManager().post<Map<String, Any?>>(
            "wholesale/check/car",
            mapOf("userId" to currentUserId(), "billId" to billState.value.billId),
        )
        // 800: the car is listed in wholesale and msg carries the wholesale record id.
        if (checkResult.responseCode() != 800) {
            wholesaleState.value = WholesaleCarData()
            return
        }
        // A missing or non-numeric msg turns into id 0 and the detail request is still sent with
        // it.
        val wholesaleId = asLong(checkResult["msg"])
        val detailResult = getHttpManager().post<Map<String, Any?>>(
            "wholesale/get/carDetails",
            mapOf("userId" to currentUserId(), "id" to wholesaleId),
        )
        // A detail response without a readable data map also falls back to the empty record.
        wholesaleState.value = if (detailResult.responseCode() == 200) {
            detailResult.mapValue("data")?.toWholesaleCarData() ?: WholesaleCarData()
        } else {
            WholesaleCarData()
        }
    } catch (e: Exception) {
        logger.error("[BookCarPrice] get wholesale car failed", e.message)
        wholesaleState.value = WholesaleCarData()
    }
}


// Outlives the page so that event callbacks can still finish their requests.

internal suspend fun modifyPriceType(
    bookState: MutableState<PriceBookData?>,
    billState: MutableState<PriceBillData>,
    cacheKey: String,
    pendingSaveState: MutableState<Boolean>,
    hasChangesState: MutableState<Boolean>,
    isHallPriceType: Boolean,
    modifyAll: Boolean,
    priceType: Int
) {
    // The chosen type is stored as the per-book, per-user default before anything else, so the
    // next new bill in the book starts with it even if the request below fails.
    saveDefaultPriceType(
        bookId = readBook(bookState).bookId,
        userId = currentUserId(),
        hall = isHallPriceType,
        type = priceType
    )
    val currentBill = readBill(billState)
    // Only one of the two type fields changes: hallPriceType for the offline row, priceType for
    // the online row.
    val nextBill = if (isHallPriceType) {
        currentBill.copy(hallPriceType = priceType)
    } else {
        currentBill.copy(priceType = priceType)
    }
    setBill(cacheKey, billState, pendingSaveState, hasChangesState, nextBill)
    // Re-read after setBill so the id check and the request see the bill that was just stored.
    val updatedBill = readBill(billState)
    // A bill that has not been saved yet only keeps the change locally.
    if (updatedBill.billId <= 0L) return
    try {
        // Example: hall type with modifyAll true selects the book-wide hall endpoint; online type
        // with modifyAll false selects the single-bill endpoint. The body always sends the value
        // under the priceType key.
        val url = when {
            isHallPriceType && modifyAll -> "bill/modify/book/hallPriceType"
            isHallPriceType -> "bill/modify/hallPriceType"
            modifyAll -> "bill/modify/book/priceType"
            else -> "bill/modify/priceType"
        }
        // Loading is hidden on both the response and the exception path, so the overlay never
        // stays up after a failed request.
        Uni.showLoading("请稍候...")
        val res = httpManager.post<Map<String, Any?>>(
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
            showMessageDialog(res.messageText("修改失败"))
        }
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[BookCarPrice] modify price type failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * Both keyboards close before the checks, so a denied tap still leaves no keyboard open. The
 * real-name check runs only after the permission check passes.
 */
internal fun openWholesaleDatePicker(
    labelPickerController: LabelPickerController,
    keyboardController: KeyboardCustomController,
    activeKeyboardState: MutableState<Int>,
    routeInfoState: MutableState<PriceRouteState>,
    realNamePendingState: MutableState<Boolean>,
    emitEventState: State<(String, Map<String, Any?>) -> Unit>,
    billState: MutableState<PriceBillData>,
    cacheKey: String,
    pendingSaveState: MutableState<Boolean>,
    hasChangesState: MutableState<Boolean>
) {
    Uni.hideKeyboard()
    closePriceKeyboards(keyboardController, activeKeyboardState)
    if (!checkModifyPermission(routeInfoState)) return
    if (!ensureRealNameFor(realNamePendingState, emitEventState, "批发")) return
    // Options run from 30 days down to 1, so list index i holds 30 - i days.
    val options = (30 downTo 1).map { day ->
        PickerItem(label = "${day}天", value = day.toString())
    }
    val currentValue = normalizeWholesaleDate(readBill(billState).wholesaleDate)
    // Example: a stored value of 10 days normalizes to the label for 10 and lands on index 20; an
    // unknown or blank value gives -1, coerced to 0, which preselects 30 days.
    val index = options.indexOfFirst { it.label == currentValue }.coerceAtLeast(0)
    labelPickerController.open(
        LabelPickerOptions(
            data = options,
            value = listOf(index),
            onConfirm = onConfirm@{ pickerResult ->
                val selectedText = pickerResult.label.ifBlank {
                    pickerResult.value.firstOrNull().orEmpty()
                }
                // Falls back to the first raw value when the picker result has no label; a blank
                // result or the same value as before writes nothing and leaves the page clean.
                val normalizedValue = normalizeWholesaleDate(selectedText)
                if (normalizedValue.isBlank() || normalizedValue == readBill(billState).wholesaleDate) return@onConfirm
                val nextBill = readBill(billState).copy(wholesaleDate = normalizedValue)
                setBill(cacheKey, billState, pendingSaveState, hasChangesState, nextBill)
            }
        )
    )
}

/**
 * The permission check and keyboard closing run synchronously on the tap; the network work runs in
 * the page scope, so it is cancelled if the page leaves composition mid-request.
 */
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
    // Each branch that succeeds removes the page cache entry before going back, so a later visit
    // with the same key starts from route data instead of stale edits.
    scope.launch {
        // An unsaved bill is handed back to the caller without a request.
        if (readBill(billState).billId <= 0L) {
            syncBillToServiceAndCallback(billState, routeInfoState)
            PricePageStateCache.remove(cacheKey)
            onBackPressedState.value()
            return@launch
        }
        // The save request sends the price payload plus bill, book and user ids built by
        // toSaveRequest.
        try {
            Uni.showLoading("请稍候...")
            val res = httpManager.post<Map<String, Any?>>(
                "bill/modify/priceInfo",
                readBill(billState).toSaveRequest(bookId = readBook(bookState).bookId, userId = currentUserId())
            )
            Uni.hideLoading()
            when (res.responseCode()) {
                // The service and callback receive the saved values only after the server accepts
                // them; the one-second delay runs before going back.
                200 -> {
                    syncBillToServiceAndCallback(billState, routeInfoState)
                    PricePageStateCache.remove(cacheKey)
                    Uni.showSuccessToast("保存成功")
                    delay(1000)
                    onBackPressedState.value()
                }

                // The 600 branch asks the user to complete wholesale details elsewhere. On
                // confirm, it turns on the BillService hints, fires the car-create wholesale
                // status event with isWholesale true and goes back; cancel keeps the user on this
                // page with the edits intact.
                600 -> {
                    val message = res.messageText("请完善批发车辆信息")
                    Uni.showModal(
                        title = "批发车辆需填写",
                        content = message,
                        showCancel = true,
                        cancelText = "取消",
                        confirmText = "去填写"
                    ) { modalRes ->
                        if (modalRes.confirm == true) {
                            val billService = resolveBillService(routeInfoState.value.routeRegistryBillId)
                            billService?.enableWholesaleRequiredHints()
                            EventUtil.fire(
                                "car-create.wholesaleStatus", mapOf(
                                    "isWholesale" to true
                                )
                            )
                            onBackPressedState.value()
                        }
                    }
                }

                else -> {
                    // Any other code shows the server msg, or a generic save failure text when msg
                    // is absent.
                    showMessageDialog(res.messageText("保存失败"))
                }
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            // Loading is hidden first, then cancellation is rethrown so the coroutine ends
            // normally; only real failures reach the log and the network toast.
            if (e is CancellationException) throw e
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
    // 51dp in total: a 50dp content box plus a 1dp strip for the optional divider.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .height(51.dp)
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(50.dp)) {
            // Tapping anywhere on the row edits the value; the type label and icon below have
            // their own clickables, which take taps on those areas.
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
                    // The type selector opens the price type page, or the read-only handler when
                    // editing is not allowed.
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
                // A blank icon URL, which priceTypeIcon returns for type 0 or below, removes the
                // icon slot entirely instead of leaving empty space.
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
                PriceValueField(value = value, showCursor = cursor)
            }
            // The tip is drawn over the bottom of the same 50dp box, so it sits under the title
            // without adding row height.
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
        // The divider's 1dp Row is the extra height reserved by the outer Column.
        if (showDivider) {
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
 * Size of the wholesale badge in dp and the tip and title font sizes used by SimplePriceRow,
 * passed through the display service's font scaling.
 */
private const val RESEARCH_ONSALE_GIF_SIZE = 30
private const val RESEARCH_ONSALE_GIF_TEXT_SIZE = 10f
private const val RESEARCH_PRICE_TITLE_FONT_SIZE = 15f

@Composable
private fun PriceValueField(
    value: String,
    showCursor: Boolean
) {
    // "-1" marks a price open to negotiation
    val displayValue = when {
        // A blank value shows an empty box rather than a zero.
        value.isBlank() -> ""
        value == "-1" -> "面议"
        else -> value
    }
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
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
            // The cursor GIF marks the field whose keyboard is open; only one row gets it because
            // activeCursor holds a single id.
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

        // For the negotiable marker the unit text is made invisible with alpha 0 instead of being
        // removed, so the row keeps the same width and the value box does not shift.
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
    // A blank date means the car is not listed for wholesale; any other value is shown as
    // remaining time in bold black.
    val hasDate = wholesaleDate.isNotBlank()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable {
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
        Spacer(modifier = Modifier.weight(1f))
        // normalizeWholesaleDate is applied again here, so a bare number stored by other code
        // still displays with its day unit.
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
    // 7.5dp of page background between the card sections.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(7.5.dp)
            .background(colorResource(id = R.color.color_F0F0F0))
    )
}

/**
 * Any one of the three grants price adjustment: the admin role text, the manager flag or the
 * adjust-price flag.
 */
private fun canAdjustPrice(book: PriceBookData): Boolean {
    return book.bookRole == "管理员" || book.managerRole || book.adjustPrice
}

// Merges the nested "data" map into the top level of the route arguments.
private fun flattenedRouteMap(source: Map<String, Any?>): MutableMap<String, Any?> {
    // putAll lets keys from the nested data map override top-level ones; for example, bookId 1 at
    // top level and bookId 2 inside data give bookId 2.
    val result = source.toMutableMap()
    asMap(source["data"])?.let { result.putAll(it) }
    return result
}

/**
 * Several sources are merged with fixed priorities: direct route values first, then the route
 * params of the BillService registered for the bill id, then defaults.
 */
private fun toPriceRouteState(route: Map<String, Any?>): PriceRouteState {
    val r = flattenedRouteMap(route)
    val routeBookId = asLong(r["bookId"])
    // The bill id comes from billId, or from id when billId is missing or unparsable.
    val routeBillId = asLong(r["billId"], asLong(r["id"]))
    val bill = resolveBillService(routeBillId)
    val directBook = toPriceBookData(asMap(r["book"]))
    val mapBook = toPriceBookData(asMap(bill?.routeParams?.get("book")))
    val resolvedBookId = routeBookId.takeIf { it > 0L } ?: asLong(bill?.routeParams?.get("bookId"))
    // The direct book wins if it carries an id or a role; otherwise the book found in the bill
    // service's route params is used.
    val sourceBook = when {
        directBook.bookId > 0L || directBook.bookRole.isNotBlank() -> directBook
        else -> mapBook
    }
    // A book without its own id takes the route bookId, or the bill service's bookId when the
    // route gives none.
    val book = sourceBook.copy(bookId = sourceBook.bookId.takeIf { it > 0L } ?: resolvedBookId)
    // A registered BillService's current data wins over the route bill map, so edits made on the
    // create page are not overwritten by older route data.
    val bookInfo = when {
        bill != null -> bill.getBillData().toPriceBillData()
        else -> asMap(r["bill"]).toPriceBillData()
    }.let { item ->
        when {
            // A bill without an id takes the route id; a negative id is clamped to 0 so all later
            // checks for an unsaved bill work the same way.
            item.billId <= 0L && routeBillId > 0L -> item.copy(billId = routeBillId)
            else -> item.copy(billId = item.billId.coerceAtLeast(0L))
        }
    }
    // An explicit overviewAuth key decides, defaulting to true when its value cannot be read;
    // otherwise bookService decides for the resolved book, or for its own current book when no id
    // was found.
    val overviewAuth = when {
        r.containsKey("overviewAuth") -> asBoolean(r["overviewAuth"], true)
        else -> bookService.overviewAuth(book.bookId.takeIf { it > 0L } ?: bookService.bookId)
    }
    // The fallback only applies when the key is missing or unreadable. The final value below is
    // ORed with canAdjustPrice again, so a book role that can adjust prices always allows editing,
    // even with an explicit false.
    val modifyPrice = asBoolean(r["modifyPrice"], canAdjustPrice(book))
    val wholesaleCar = asMap(r["wholesaleCar"]).toWholesaleCarData()
    val target = asMap(r["target"])?.toPriceTargetData()
    // The event key takes priority; callbackId is used only when event is blank, matching how
    // pricePageCacheKey picks the same value.
    val callbackId = asString(r["event"]).ifBlank { asString(r["callbackId"]) }
    return PriceRouteState(
        book = book,
        bill = bookInfo,
        wholesaleCar = wholesaleCar,
        target = target,
        routeRegistryBillId = routeBillId,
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

/**
 * A null map yields a default book with id 0; the owner phone is read from the nested owner map.
 */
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
    // navigationBarsPadding keeps the button above the system navigation bar while the white
    // background still reaches the screen edge.
    Box(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).navigationBarsPadding()) {
        HorizontalDivider(modifier = Modifier.align(Alignment.TopCenter), thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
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

/**
 * Each field is read through the lenient converters, so missing or mistyped keys become empty
 * strings, 0 or false instead of throwing; the wholesale date is normalized at read time.
 */
private fun Map<String, Any?>?.toPriceBillData(): PriceBillData {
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
 * An id above 0 is what PriceContentCard treats as a published wholesale listing.
 */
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

/**
 * The fifteen editable price fields only; ids are not included, so the same map can be fired as a
 * callback payload or merged into a save request.
 */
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

/**
 * Adds billId, bookId and userId to the editable fields; the key sets do not overlap, so no field
 * is replaced by the merge.
 */
private fun PriceBillData.toSaveRequest(bookId: Long, userId: Long): Map<String, Any?> {
    return toPayloadMap() + mapOf(
        "billId" to billId,
        "bookId" to bookId,
        "userId" to userId
    )
}

/**
 * Example: a used car with first licence date 2019-05, car type truck, truck type tractor and car
 * system X gives the date, a space, then tractor X. A new car uses its departure date with the
 * factory suffix instead, and blank parts drop out before trim.
 */
private fun PriceBillData.carSystemText(): String {
    val prefix = when {
        billType != "新车" && firstLicenceDate.isNotBlank() -> "${firstLicenceDate} "
        billType == "新车" && departureDate.isNotBlank() -> "${departureDate}出厂 "
        else -> ""
    }
    // Private cars and motorcycles never show the truck type, even when one is stored.
    val carSystemText = when {
        carType == "私家车" || carType == "摩托车" -> carSystem
        truckType.isBlank() -> carSystem
        else -> "$truckType $carSystem"
    }
    return "$prefix$carSystemText".trim()
}

/**
 * A positive runtime user id takes priority over the stored user's id.
 */
private fun currentUserId(): Long {
    return userService.runtimeUserId?.takeIf { it > 0L } ?: userService.user.userId
}

/**
 * Id 0 means no bill in the registry to look up; every other id, negative ones included, is passed
 * on to serviceRegistry.
 */
private fun resolveBillService(billId: Long): BillService? {
    return when {
        billId == 0L ->
            null

        else ->
            serviceRegistry.getBillService(billId)
    }
}

// Key made of book id, bill id and the route event (or callback id).
private fun pricePageCacheKey(params: Map<String, Any?>): String {
    // Reads the bill id with the same billId then id priority as toPriceRouteState and adds the
    // nested bill map's id as a last fallback. Example: bookId 7, billId 42 and event cb1 give the
    // key 7|42|cb1.
    val route = flattenedRouteMap(params)
    val bill = asMap(route["bill"])
    val book = asMap(route["book"])
    val billId = asLong(route["billId"], asLong(route["id"], asLong(bill?.get("billId"))))
    val bookId = asLong(route["bookId"], asLong(book?.get("bookId")))
    val event = asString(route["event"]).ifBlank { asString(route["callbackId"]) }
    return "$bookId|$billId|$event"
}

private fun PriceBillData.matchesRouteBill(routeBill: PriceBillData): Boolean {
    // Cached data is accepted unless both sides carry a saved id and those ids differ.
    return billId <= 0L || routeBill.billId <= 0L || billId == routeBill.billId
}

// For a new bill, unset price types fall back to the ones last saved for this book and user.
private fun applyDefaultPriceType(bill: PriceBillData, bookId: Long, userId: Long): PriceBillData {
    // Saved bills keep their own types; without a positive user and book id there is no storage
    // key to read. Example: book 7 and user 9 read BillPricetype-7-9 and BillHallPricetype-7-9,
    // used only where the bill's type is 0.
    if (bill.billId > 0L || userId <= 0L || bookId <= 0L) return bill
    return bill.copy(
        priceType = if (bill.priceType != 0) bill.priceType else asInt(StorageUtil.getInstance().getSync("BillPricetype-$bookId-$userId", 0)),
        hallPriceType = if (bill.hallPriceType != 0) bill.hallPriceType else asInt(StorageUtil.getInstance().getSync("BillHallPricetype-$bookId-$userId", 0))
    )
}

/**
 * Writes to the same keys that applyDefaultPriceType reads, with the hall flag choosing between
 * the two keys.
 */
private fun saveDefaultPriceType(bookId: Long, userId: Long, hall: Boolean, type: Int) {
    if (userId <= 0L || bookId <= 0L) return
    val key = if (!hall) "BillPricetype-$bookId-$userId" else "BillHallPricetype-$bookId-$userId"
    StorageUtil.getInstance().put(key, type)
}

// A bare number of days gets the day unit appended.
private fun normalizeWholesaleDate(value: String): String {
    // Example: 15 gets the unit appended, a value already ending in the unit is kept, and text
    // with non-digits such as 15 days written out is returned trimmed but unchanged.
    val text = value.trim()
    if (text.isBlank()) return ""
    if (text.endsWith("天")) return text
    return if (text.all { it.isDigit() }) "${text}天" else text
}

/**
 * Reads code first and falls back to status; if neither parses, the result is 0, which matches
 * none of the codes tested by callers.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return asInt(this["code"], asInt(this["status"]))
}

/**
 * Numbers and booleans in msg are turned into text; a missing or structured msg gives the
 * fallback.
 */
private fun Map<String, Any?>.messageText(fallback: String): String {
    return asString(this["msg"], fallback)
}

/**
 * Accepts a nested map, a JSONObject or a JSON object string under the key.
 */
private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    return asMap(this[key])
}

/**
 * Map keys are converted with toString, JSONObjects are converted recursively, and strings are
 * parsed as a JSON object; a parse failure or any other type returns null instead of throwing.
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
 * Insertion order follows the JSONObject's key iterator, and every nested value goes through
 * normalizeJsonValue.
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

/**
 * Positions are kept, so JSON null entries become null elements rather than being dropped.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(normalizeJsonValue(opt(index)))
        }
    }
}

/**
 * Turns JSONObject.NULL into Kotlin null and nested JSON containers into maps and lists, so
 * callers only meet plain Kotlin types.
 */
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
 * Numbers and booleans are stringified, for example 12.5 becomes the text 12.5; maps, lists and
 * other objects give the fallback.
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
 * Fractional numbers are truncated by toLong, so 12.9 gives 12; a string such as 12.5 fails
 * toLongOrNull and gives the fallback; true gives 1.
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
 * Same rules as asLong but with toInt, so numbers outside the Int range wrap as Kotlin's toInt
 * conversion does.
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
 * Numbers count as true only when they equal 1 after toInt, so 2 is false; strings accept 1, 0,
 * true and false in any case and with surrounding spaces, and anything else gives the fallback.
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

/**
 * Opening one keyboard first closes whichever was open, so at most one field shows the cursor.
 * Input is limited to 9 characters with the unit label, and allowDecimal and decimalLength become
 * the point and fixed-decimals options.
 */
private fun openNumberKeyboard(
    controller: KeyboardCustomController,
    activeKeyboardState: MutableState<Int>,
    keyboard: Int,
    title: String,
    value: String,
    allowDecimal: Boolean,
    showClear: Boolean,
    decimalLength: Int,
    onInput: (String) -> Unit,
) {
    closePriceKeyboards(controller, activeKeyboardState)
    activeKeyboardState.value = keyboard
    Uni.hideKeyboard()
    // onChange gets every keystroke, so the bill updates live while typing rather than only on
    // confirm.
    controller.open(
        KeyboardCustomOptions(
            type = KeyboardCustomPanelType.NUMX,
            inputType = KeyboardCustomInputType.DIGITX,
            title = title,
            maxlength = 9,
            defaultValue = value,
            valueColor = Color(0xFFC40000),
            unit = "\u4e07\u5143",
            showPoint = allowDecimal,
            fixed = decimalLength,
            onChange = onInput,
            onConfirm = { text: String ->
                onInput(text)
                if (activeKeyboardState.value == keyboard) {
                    // The cursor is cleared only if this keyboard is still the active one, so
                    // confirming does not reset a keyboard opened afterwards.
                    activeKeyboardState.value = 0
                }
            },
            onShowOrHide = { visible: Boolean ->
                activeKeyboardState.value = if (visible) keyboard else 0
            },
        )
    )
}

/**
 * Opens the price type page for either the online or the hall row and waits for its answer through
 * a uniquely named event.
 */
private fun openPriceType(
    eventUnsubs: SnapshotStateList<Pair<String, String>>,
    isPageLoadingState: MutableState<Boolean>,
    keyboardController: KeyboardCustomController,
    activeKeyboardState: MutableState<Int>,
    routeInfoState: MutableState<PriceRouteState>,
    bookState: MutableState<PriceBookData?>,
    billState: MutableState<PriceBillData>,
    cacheKey: String,
    pendingSaveState: MutableState<Boolean>,
    hasChangesState: MutableState<Boolean>,
    emitEventState: State<(String, Map<String, Any>) -> Unit>,
    isHallPriceType: Boolean
) {
    Uni.hideKeyboard()
    closePriceKeyboards(keyboardController, activeKeyboardState)
    if (!checkModifyPermission(routeInfoState)) return
    val callbackScope = pricePageCallbackScope
    // The millisecond timestamp plus the online or hall suffix keeps two selector sessions from
    // sharing one event name.
    val eventName = "car_price_type_${System.currentTimeMillis()}_${if (isHallPriceType) "hall" else "online"}"
    // Declared before registration so the callback can read the id that EventUtil.on returns; the
    // callback runs only after that assignment.
    var unsub = ""
    // One-shot listener: the price type page reports its choice once, then the listener is removed.
    unsub = EventUtil.on(eventName) { data ->
        val payload = asMap(data) ?: emptyMap()
        // A missing modifyAll means only this bill is changed; a missing priceType reads as 0.
        val modifyAll = asBoolean(payload["modifyAll"], false)
        val selectedPriceType = asInt(payload["priceType"])
        isPageLoadingState.value = false
        // Runs in pricePageCallbackScope, so the server update still completes if the page has
        // already left composition.
        callbackScope.launch {
            modifyPriceType(
                bookState,
                billState,
                cacheKey,
                pendingSaveState,
                hasChangesState,
                isHallPriceType,
                modifyAll,
                selectedPriceType
            )
        }
        EventUtil.off(eventName, unsub)
        eventUnsubs.remove(eventName to unsub)
    }
    // Recorded so the page's dispose effect can remove the listener if the selector page never
    // answers.
    eventUnsubs.add(eventName to unsub)
    // Set just before navigating; the callback or the next resume clears it.
    isPageLoadingState.value = true
    // The selector receives the current type of the row being edited, and modifyAll is offered
    // only for saved bills, since unsaved bills cannot be updated on the server.
    emitEventState.value(
        "pages/book/car/price-type/price-type", mapOf(
            "event" to eventName,
            "priceType" to if (isHallPriceType) readBill(billState).hallPriceType else readBill(billState).priceType,
            "modifyAll" to (readBill(billState).billId > 0L)
        )
    )
}

// Price page helpers: the keyboard openers for each price field, their value handlers,
// the price-record navigation, a lifecycle effect and the price-record header button.
internal fun BookCarPricePricePage_openPriceRecords(
    loadingState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>,
    billState: MutableState<PriceBillData>,
    bookState: MutableState<PriceBookData?>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>
) {
    Uni.hideKeyboard()
    closePriceKeyboards(controller, keyboardState)
    // Price records exist only for saved bills, so the tap does nothing for a new one.
    if (billState.value.billId > 0) {
        // Fall back to the bill service's route params when the book id is not known yet
        val bookId = readBook(bookState).bookId
            .takeIf { it > 0L }
            ?: asLong(resolveBillService(billState.value.billId)?.routeParams?.get("bookId"))
        if (bookId > 0) {
            // Loading is set before navigating and is cleared by the lifecycle observer when the
            // page resumes.
            loadingState.value = true
            navigateState.value.invoke(
                "pages/book/car/price-records/price-records",
                mapOf(
                    "bookId" to bookId,
                    "billId" to billState.value.billId,
                    "carSystem" to billState.value.carSystemText()
                )
            )
        } else {
            Uni.showFailToast("参数异常，请返回重试")
        }
    }
}

/**
 * Online price: keyboard id 1, decimals allowed with 2 fixed places; writes only when the text
 * actually changed, so reopening without typing does not mark the page dirty.
 */
internal fun BookCarPricePricePage_openOnlinePriceKeyboard(
    routeState: MutableState<PriceRouteState>,
    billState: MutableState<PriceBillData>,
    source: String,
    flagState: MutableState<Boolean>,
    otherFlagState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>
) {
    if (!checkModifyPermission(routeState)) return
    openNumberKeyboard(controller, keyboardState, 1, "线上店铺标价", billState.value.externalBiddingPrice, true, true, 2) {
        if (billState.value.externalBiddingPrice != it) {
            setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                billState.value.copy(
                    externalBiddingPrice = it
                )
            )
        }
    }
}

/**
 * Hall price uses keyboard id 5 with the same decimal settings as the online price, and writes
 * only on a real change.
 */
internal fun BookCarPricePricePage_openHallPriceKeyboard(
    routeState: MutableState<PriceRouteState>,
    billState: MutableState<PriceBillData>,
    source: String,
    flagState: MutableState<Boolean>,
    otherFlagState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>
) {
    if (!checkModifyPermission(routeState)) return
    openNumberKeyboard(controller, keyboardState, 5, "线下店铺标价", billState.value.hallPrice, true, true, 2) {
        if (billState.value.hallPrice != it) {
            setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                billState.value.copy(
                    hallPrice = it
                )
            )
        }
    }
}

/**
 * Floor price: keyboard id 3, no decimal point. The online price follows the floor price during
 * this keyboard session if it was blank when the keyboard opened.
 */
internal fun BookCarPricePricePage_openFloorPriceKeyboard(
    routeState: MutableState<PriceRouteState>,
    billState: MutableState<PriceBillData>,
    source: String,
    flagState: MutableState<Boolean>,
    otherFlagState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>
) {
    if (!checkModifyPermission(routeState)) return
    // Captured once before opening: Example: a blank online price and typing 8 then 85 sets both
    // fields to 8 and then to 85, even though the online price is no longer blank after the first
    // key.
    val shouldUpdateBidding = billState.value.externalBiddingPrice.isBlank()
    openNumberKeyboard(controller, keyboardState, 3, "店铺销售底价", billState.value.floorPrice, false, true, 2) {
        val nextBill = billState.value.copy(
            externalBiddingPrice = if (shouldUpdateBidding) {
                it
            } else {
                billState.value.externalBiddingPrice
            },
            floorPrice = it
        )
        // Either field changing is enough to store the new bill.
        if (
            billState.value.floorPrice != nextBill.floorPrice ||
            billState.value.externalBiddingPrice != nextBill.externalBiddingPrice
        ) {
            setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                nextBill
            )
        }
    }
}

internal fun BookCarPricePricePage_openStaffMoneyKeyboard(
    routeState: MutableState<PriceRouteState>,
    billState: MutableState<PriceBillData>,
    source: String,
    flagState: MutableState<Boolean>,
    otherFlagState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>
) {
    if (!checkModifyPermission(routeState)) return
    // Staff money: keyboard id 2, no point, 4 fixed places. The typed amount is scaled by 10000
    // and truncated to Int; for example, 12 gives staffPrice 120000 and staffSaleMoney 120000,
    // while blank or non-numeric input gives 0.
    openNumberKeyboard(controller, keyboardState, 2, "账本内部底价", billState.value.staffMoney, false, false, 4) { inputText ->
        val staffPrice = (inputText.toDoubleOrNull() ?: 0.0).times(10000.0).toInt()
        val nextBill = billState.value.copy(
            staffMoney = inputText,
            staffPrice = staffPrice,
            staffSaleMoney = staffPrice.toString()
        )
        // Writes when any of the three derived fields differs, so retyping the same amount keeps
        // the page clean.
        if (
            billState.value.staffMoney != nextBill.staffMoney ||
            billState.value.staffPrice != nextBill.staffPrice ||
            billState.value.staffSaleMoney != nextBill.staffSaleMoney
        ) {
            setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                nextBill
            )
        }
    }
}

/**
 * Colleague price: keyboard id 4, decimals with 2 places; it needs both the price permission and
 * real-name verification before the keyboard opens.
 */
internal fun BookCarPricePricePage_openColleaguePriceKeyboard(
    routeState: MutableState<PriceRouteState>,
    realNameState: MutableState<Boolean>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>,
    billState: MutableState<PriceBillData>,
    source: String,
    flagState: MutableState<Boolean>,
    otherFlagState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>
) {
    if (!checkModifyPermission(routeState)) return
    // The real-name check runs only after the permission check passes, so an unpermitted user
    // never sees the verification prompt.
    if (!ensureRealNameFor(realNameState, navigateState, "同行内网")) return
    openNumberKeyboard(controller, keyboardState, 4, "同行内网底价", billState.value.colleaguePrice, true, true, 2) {
        if (billState.value.colleaguePrice != it) {
            setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                billState.value.copy(
                    colleaguePrice = it
                )
            )
        }
    }
}

/**
 * Wholesale price: keyboard id 6, no point, 2 fixed places, behind the same permission and
 * real-name checks as the colleague price.
 */
internal fun BookCarPricePricePage_openWholesalePriceKeyboard(
    routeState: MutableState<PriceRouteState>,
    realNameState: MutableState<Boolean>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>,
    billState: MutableState<PriceBillData>,
    source: String,
    flagState: MutableState<Boolean>,
    otherFlagState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>
) {
    if (!checkModifyPermission(routeState)) return
    if (!ensureRealNameFor(realNameState, navigateState, "批发")) return
    openNumberKeyboard(controller, keyboardState, 6, "全国批发一口价", billState.value.wholesalePrice, false, false, 2) {
        if (billState.value.wholesalePrice != it) {
            setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                billState.value.copy(
                    wholesalePrice = it
                )
            )
        }
    }
}

// Clears the resume block flag whenever the owner resumes
internal fun DisposableEffectScope.BookCarPricePricePage_lambda_61_lambda_60(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    resumeBlockState: MutableState<Boolean>
): DisposableEffectResult {
    // The observer is added in the effect and removed in onDispose, so a new lifecycle owner gets
    // a fresh observer and the old one stops updating the state.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            resumeBlockState.value = false
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

@Composable
internal fun BookCarPricePricePage_lambda_101_lambda_99_lambda_64(
    billState: MutableState<PriceBillData>,
    bookState: MutableState<PriceBookData?>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>,
    loadingState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>
) {
    // The price record button only appears for saved bills, matching the guard in
    // BookCarPricePricePage_openPriceRecords.
    if (billState.value.billId > 0) {
        Box(
            modifier = Modifier
                .height(44.dp)
                .pressEffectClickable(
                    position = PressPosition.Right,
                    tightSides = setOf(PressSide.Left)
                ) {
                    BookCarPricePricePage_openPriceRecords(
                        loadingState = loadingState,
                        controller = controller,
                        keyboardState = keyboardState,
                        billState = billState,
                        bookState = bookState,
                        navigateState = navigateState
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "调价记录",
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Lays out four sections: shop prices, internal staff money, colleague network and wholesale, each
 * ending with its remarks card. Colleague and wholesale fields are editable only when canEdit and
 * real-name verification both hold; their read-only taps reuse the edit handlers so the permission
 * or verification dialog explains why.
 */
@Composable
private fun PriceContentCard(
    bill: PriceBillData,
    wholesaleCar: WholesaleCarData,
    showSaleMoney: Boolean,
    canEdit: Boolean,
    isRealName: Boolean,
    activeCursor: Int,
    onPriceTypeTap: () -> Unit,
    onHallPriceTypeTap: () -> Unit,
    onOnlinePriceTap: () -> Unit,
    onHallPriceTap: () -> Unit,
    onFloorPriceTap: () -> Unit,
    onStaffMoneyTap: () -> Unit,
    onColleaguePriceTap: () -> Unit,
    onWholesalePriceTap: () -> Unit,
    onWholesaleDateTap: () -> Unit,
    onStoreRemarksTap: () -> Boolean,
    onStoreRemarksChange: (String) -> Unit,
    onStaffRemarksTap: () -> Boolean,
    onStaffRemarksChange: (String) -> Unit,
    onColleagueRemarksTap: () -> Boolean,
    onColleagueRemarksChange: (String) -> Unit,
    onWholesaleRemarksTap: () -> Boolean,
    onWholesaleRemarksChange: (String) -> Unit,
    onReadonlyTap: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each cursor flag compares activeCursor with the keyboard id used by the matching opener,
        // for example 1 for the online price and 5 for the hall price.
        PriceTypeRow(
            title = "线上店铺标价",
            typeName = priceTypeName(bill.priceType),
            typeIconUrl = priceTypeIcon(bill.priceType),
            tip = "标价之后自动同步店铺",
            value = bill.externalBiddingPrice,
            cursor = activeCursor == 1,
            canEdit = canEdit,
            onTypeTap = onPriceTypeTap,
            onValueTap = onOnlinePriceTap,
            onReadonlyTap = onReadonlyTap,
            showDivider = true,
        )
        PriceTypeRow(
            title = "线下店铺标价",
            typeName = priceTypeName(bill.hallPriceType),
            typeIconUrl = priceTypeIcon(bill.hallPriceType),
            tip = "标价之后自动同步店铺并用于打印价签",
            value = bill.hallPrice,
            cursor = activeCursor == 5,
            canEdit = canEdit,
            onTypeTap = onHallPriceTypeTap,
            onValueTap = onHallPriceTap,
            onReadonlyTap = onReadonlyTap,
            showDivider = true,
        )
        SimplePriceRow(
            title = "店铺销售底价",
            tip = "同步店铺仅店铺成员可见",
            value = bill.floorPrice,
            cursor = activeCursor == 3,
            canEdit = canEdit,
            showDivider = false,
            showWholesaleBadge = false,
            onValueTap = onFloorPriceTap,
            onReadonlyTap = onReadonlyTap,
        )
        RemarksCard(bill.storeRemarks, "给店铺成员留言", canEdit, onStoreRemarksTap, onStoreRemarksChange, onReadonlyTap)

        SectionGap()
        // When sale money is hidden, only the price row is replaced by a 5dp white spacer; the
        // internal remarks card is still shown and editable.
        if (showSaleMoney) {
            SimplePriceRow(
                title = "账本内部底价",
                titleTip = "(仅账本内成员可见)",
                tip = "可用于在“设置利润”里以此价格计算员工销售业绩",
                value = bill.staffMoney,
                cursor = activeCursor == 2,
                canEdit = canEdit,
                showDivider = false,
                showWholesaleBadge = false,
                onValueTap = onStaffMoneyTap,
                onReadonlyTap = onReadonlyTap,
            )
        } else {
            Spacer(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .background(colorResource(id = R.color.color_FFFFFF)),
            )
        }
        RemarksCard(bill.staffRemarks, "账本内部备注", canEdit, onStaffRemarksTap, onStaffRemarksChange, onReadonlyTap)

        SectionGap()
        // Read-only taps go to the same handler as edits, so the user sees the permission or
        // real-name prompt instead of nothing.
        SimplePriceRow(
            title = "同行内网底价",
            tip = "同步同行内网",
            value = bill.colleaguePrice,
            cursor = activeCursor == 4,
            canEdit = canEdit && isRealName,
            showDivider = false,
            showWholesaleBadge = false,
            onValueTap = onColleaguePriceTap,
            onReadonlyTap = onColleaguePriceTap,
        )
        // The read-only lambda calls the tap check and drops its Boolean result, since RemarksCard
        // expects a Unit callback there.
        RemarksCard(bill.colleagueRemarks, "同行内网备注说明", canEdit && isRealName, onColleagueRemarksTap, onColleagueRemarksChange) { onColleagueRemarksTap() }

        SectionGap()
        // The badge shows the animated published image when the fetched wholesale record has an id
        // above 0, and the static unpublished image otherwise.
        SimplePriceRow(
            title = "全国批发一口价",
            tip = "同步全国批发",
            value = bill.wholesalePrice,
            cursor = activeCursor == 6,
            canEdit = canEdit && isRealName,
            showDivider = false,
            showWholesaleBadge = true,
            wholesalePublished = wholesaleCar.id > 0L,
            onValueTap = onWholesalePriceTap,
            onReadonlyTap = onWholesalePriceTap,
        )
        // A read-only tap on the date row reuses the wholesale price handler, which shows the
        // permission or real-name prompt.
        WholesaleDateRow(
            wholesaleDate = bill.wholesaleDate,
            canEdit = canEdit && isRealName,
            onTap = onWholesaleDateTap,
            onReadonlyTap = onWholesalePriceTap,
        )
        RemarksCard(bill.wholesaleRemarks, "批发备注说明", canEdit && isRealName, onWholesaleRemarksTap, onWholesaleRemarksChange) { onWholesaleRemarksTap() }
    }
}

/**
 * Same layout as PriceTypeRow without the type selector: 52dp total, with an optional grey title
 * tip, a centered wholesale badge and the tip text laid over the bottom of the content box.
 */
@Composable
private fun SimplePriceRow(
    title: String,
    titleTip: String = "",
    tip: String,
    value: String,
    cursor: Boolean,
    canEdit: Boolean,
    showDivider: Boolean,
    showWholesaleBadge: Boolean = false,
    wholesalePublished: Boolean = false,
    onValueTap: () -> Unit,
    onReadonlyTap: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(51.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The click lambda is remembered on canEdit and both callbacks, so it is rebuilt only
            // when one of them changes.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .clickable(
                        onClick = remember(canEdit, onValueTap, onReadonlyTap) {
                            { if (canEdit) onValueTap() else onReadonlyTap() }
                        },
                    )
                    .padding(start = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = title,
                        color = colorResource(id = R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(RESEARCH_PRICE_TITLE_FONT_SIZE).sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = getDisplayService().getFontSize(16f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                    if (!titleTip.isBlank()) {
                        Text(
                            text = titleTip,
                            modifier = Modifier.padding(start = 7.5.dp),
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(10f).sp,
                            lineHeight = getDisplayService().getFontSize(11f).sp,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
                PriceValueField(
                    value = value,
                    showCursor = cursor,
                )
            }
            // The badge is aligned to the center of the whole box, over the row content rather
            // than beside it.
            if (showWholesaleBadge) {
                if (wholesalePublished) {
                    GifResourceImage(
                        resId = R.drawable.wholesale_gif,
                        modifier = Modifier
                            .size(RESEARCH_ONSALE_GIF_SIZE.dp)
                            .align(Alignment.Center),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Image(
                        painter = painterResource(id = R.drawable.unpublish),
                        contentDescription = null,
                        modifier = Modifier
                            .size(RESEARCH_ONSALE_GIF_SIZE.dp)
                            .align(Alignment.Center),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            Text(
                text = tip,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 15.dp, bottom = 2.dp),
                color = colorResource(id = R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(RESEARCH_ONSALE_GIF_TEXT_SIZE).sp,
                lineHeight = getDisplayService().getFontSize(11f).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
        if (showDivider) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .padding(start = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = colorResource(id = R.color.color_DCDCDC),
                )
            }
        }
    }
}

/**
 * The Box's own tap goes to onValueTap when editable and to onReadonlyTap otherwise; the Boolean
 * returned by onValueTap is ignored. There is no ripple because indication is null.
 */
@Composable
private fun RemarksCard(
    value: String,
    placeholder: String,
    canEdit: Boolean,
    onValueTap: (() -> Boolean)? = null,
    onValueChange: (String) -> Unit,
    onReadonlyTap: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp, bottom = 10.dp)
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) {
                // Editable cards forward the tap; read-only cards report it separately.
                if (canEdit) {
                    onValueTap?.invoke()
                } else {
                    onReadonlyTap()
                }
            }
    ) {
        // Editing follows canEdit; when disabled, the field still shows the stored text. Every
        // change goes straight to onValueChange, which stores the bill through setBill.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 45.dp)
                .background(
                    color = colorResource(id = R.color.color_F0F0F0),
                    shape = RoundedCornerShape(4.dp)
                )
                .padding(horizontal = 7.5.dp, vertical = 7.5.dp),
            enabled = canEdit,
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(13.0f).sp,
                lineHeight = getDisplayService().getFontSize(19.0f).sp
            ),
            cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Placeholder shown underneath while the value is blank
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(13.0f).sp,
                            lineHeight = getDisplayService().getFontSize(19.0f).sp
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

/**
 * Looks the type up by value in BillData.priceType and uses its label; an unknown value, 0
 * included, falls back to the default label.
 */
private fun priceTypeName(type: Int): String {
    return BillData.priceType.firstOrNull { it.value == type }?.label ?: "默认"
}

/**
 * Only positive types get an image URL built from the type number; 0 and below return blank, which
 * hides the icon slot in PriceTypeRow.
 */
private fun priceTypeIcon(type: Int): String {
    return when {
        type > 0 ->
            "https://download.example/app/price/$type.png"

        else ->
            ""
    }
}
