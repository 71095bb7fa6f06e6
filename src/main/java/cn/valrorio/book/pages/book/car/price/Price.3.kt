package cn.valrorio.book.pages.book.car.price

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val logger = Logger("BookCarPrice")

// Outlives the page so that event callbacks can still finish their requests.
private val pricePageCallbackScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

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
        if (responseCode(res) == 200) {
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
    // Keyboards close before the permission check, so they close even when editing is refused.
    Uni.hideKeyboard()
    closePriceKeyboards(keyboardController, activeKeyboardState)
    if (!checkModifyPermission(routeInfoState)) return
    val callbackScope = pricePageCallbackScope
    // Timestamp plus hall/online suffix gives each opening its own event name, so a listener left
    // from an earlier opening never receives this choice.
    val eventName = "car_price_type_${System.currentTimeMillis()}_${if (isHallPriceType) "hall" else "online"}"
    // Declared before the listener so the callback can capture it; it only runs after EventUtil.on
    // has returned and the real id has been stored here.
    var unsub = ""
    // One-shot listener: the price type page reports its choice once, then the listener is removed.
    unsub = EventUtil.on(eventName) { data ->
        val payload = asMap(data) ?: emptyMap()
        val modifyAll = asBoolean(payload["modifyAll"], false)
        val selectedPriceType = payload["priceType"].asInt()
        // Clears the loading flag set just before the price type page was opened.
        isPageLoadingState.value = false
        // Uses the page-independent scope so the request can still finish after this page is gone.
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
    // Registered before the page is opened, so the pair is in the list when the callback removes
    // it.
    eventUnsubs.add(eventName to unsub)
    isPageLoadingState.value = true
    readEmitEvent(emitEventState)(
        "pages/book/car/price-type/price-type", mapOf(
            "event" to eventName,
            "priceType" to if (isHallPriceType) readBill(billState).hallPriceType else readBill(billState).priceType,
            "modifyAll" to (readBill(billState).billId > 0L)
        )
    )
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
            when (responseCode(res)) {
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
