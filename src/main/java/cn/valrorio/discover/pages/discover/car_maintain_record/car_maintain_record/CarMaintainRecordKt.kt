package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.withContext
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.VinResult
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R
import cn.valrorio.common.services.CommonDrivingLicenseInfo
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each helper below reads or writes the current value of a single state holder. They carry no
 * other logic.
 */
private fun readStatus(state: MutableState<MaintainRecordStatus>) = state.value

private fun readPkg(state: MutableState<MaintainRecordPkg>) = state.value

private fun readProgress(state: MutableFloatState) = state.floatValue

private fun readText32(state: MutableState<String>) = state.value

private fun readText35(state: MutableState<String>) = state.value

private fun readText38(state: MutableState<String>) = state.value

private fun readText41(state: MutableState<String>) = state.value

private fun readText44(state: MutableState<String>) = state.value

private fun readText47(state: MutableState<String>) = state.value

private fun readText50(state: MutableState<String>) = state.value

private fun readText53(state: MutableState<String>) = state.value

private fun readFlag56(state: MutableState<Boolean>) = state.value

private fun setFlag57(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readProgress59(state: MutableFloatState) = state.floatValue

private fun readFlag62(state: MutableState<Boolean>) = state.value

private fun setFlag63(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag65(state: MutableState<Boolean>) = state.value

private fun setFlag66(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag68(state: MutableState<Boolean>) = state.value

private fun setFlag69(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag71(state: MutableState<Boolean>) = state.value

internal fun setFlag72(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPayItems(state: MutableState<List<MaintainRecordPayItem>>) = state.value

private fun readFlag77(state: MutableState<Boolean>) = state.value

private fun setFlag78(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag80(state: MutableState<Boolean>) = state.value

private fun setFlag81(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText83(state: MutableState<String>) = state.value

private fun readVinHistory(state: MutableState<List<VinHistoryRow>>) = state.value

internal fun readText89(state: MutableState<String>) = state.value

internal fun readOrder92(state: MutableState<MaintainRecordOrder>) = state.value

private fun readText95(state: MutableState<String>) = state.value

private fun readFlag98(state: MutableState<Boolean>) = state.value

private fun setFlag99(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInt101(state: MutableIntState) = state.intValue

private fun readInt104(state: MutableIntState) = state.intValue

private fun readFlag107(state: MutableState<Boolean>) = state.value

private fun setFlag108(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTimestamp110(state: MutableLongState) = state.longValue

// A package with a zero count yields 0 instead of its book id.
internal fun MutableState<MaintainRecordPkg>.pkgId(): Long {
    if (readPkg(this).count == 0) {
        return 0L
    }
    return readPkg(this).bookId
}

private fun saveReturnState(
    routeKey: String,
    scrollState: ScrollState,
    status: MutableState<MaintainRecordStatus>,
    selectedPkg: MutableState<MaintainRecordPkg>,
    progress: MutableFloatState,
    keyword: MutableState<String>,
    value: MutableState<String>,
    vin: MutableState<String>,
    brand: MutableState<String>,
    modelCode: MutableState<String>,
    modelYear: MutableState<String>,
    engine: MutableState<String>,
    productionLine: MutableState<String>,
    checked: MutableState<Boolean>,
    domesticProgress: MutableFloatState,
    isDomestic: MutableState<Boolean>,
    deepPlus: MutableState<Boolean>,
    useVinModelYear: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    searching: MutableState<Boolean>,
    dialogVisible: MutableState<Boolean>,
    dialogMessage: MutableState<String>,
    vinHistory: MutableState<List<VinHistoryRow>>
) {
    // The snapshot is built positionally, so this argument order must match the
    // MaintainRecordReturnSnapshot constructor exactly. Each value is read at call time. Scroll
    // position goes last, as the ScrollState pixel value.
    PageReturnStateStore.put(
        routeKey,
        MaintainRecordReturnSnapshot(
            readStatus(status),
            readPkg(selectedPkg),
            readProgress(progress),
            readText32(keyword),
            readText35(value),
            readText38(vin),
            readText41(brand),
            readText44(modelCode),
            readText47(modelYear),
            readText50(engine),
            readText53(productionLine),
            readFlag56(checked),
            readProgress59(domesticProgress),
            readFlag62(isDomestic),
            readFlag65(deepPlus),
            readFlag68(useVinModelYear),
            readPayItems(payItems),
            readFlag77(searching),
            readFlag80(dialogVisible),
            readText83(dialogMessage),
            readVinHistory(vinHistory),
            scrollState.value
        )
    )
}

private fun navigateToChild(
    navigateTo: (String, Map<String, Any>) -> Unit,
    routeKey: String,
    scrollState: ScrollState,
    status: MutableState<MaintainRecordStatus>,
    selectedPkg: MutableState<MaintainRecordPkg>,
    progress: MutableFloatState,
    keyword: MutableState<String>,
    value: MutableState<String>,
    vin: MutableState<String>,
    brand: MutableState<String>,
    modelCode: MutableState<String>,
    modelYear: MutableState<String>,
    engine: MutableState<String>,
    productionLine: MutableState<String>,
    checked: MutableState<Boolean>,
    domesticProgress: MutableFloatState,
    isDomestic: MutableState<Boolean>,
    deepPlus: MutableState<Boolean>,
    useVinModelYear: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    searching: MutableState<Boolean>,
    dialogVisible: MutableState<Boolean>,
    dialogMessage: MutableState<String>,
    vinHistory: MutableState<List<VinHistoryRow>>,
    routePath: String,
    params: Map<String, Any>
) {
    // State is stored under routeKey before navigateTo runs, so the snapshot exists by the time
    // this page is left for the child route.
    saveReturnState(
        routeKey,
        scrollState,
        status,
        selectedPkg,
        progress,
        keyword,
        value,
        vin,
        brand,
        modelCode,
        modelYear,
        engine,
        productionLine,
        checked,
        domesticProgress,
        isDomestic,
        deepPlus,
        useVinModelYear,
        payItems,
        searching,
        dialogVisible,
        dialogMessage,
        vinHistory
    )
    // Navigation happens only after the snapshot has been stored.
    navigateTo(routePath, params)
}

private fun leavePage(routeKey: String, onSingleBack: () -> Unit) {
    // The stored snapshot is dropped before going back, so a later visit under the same routeKey
    // will not restore stale form state.
    PageReturnStateStore.remove(routeKey)
    onSingleBack()
}

private fun resetForm(
    value: MutableState<String>,
    vin: MutableState<String>,
    brand: MutableState<String>,
    modelCode: MutableState<String>,
    modelYear: MutableState<String>,
    engine: MutableState<String>,
    productionLine: MutableState<String>,
    domesticProgress: MutableFloatState,
    isDomestic: MutableState<Boolean>,
    deepPlus: MutableState<Boolean>,
    useVinModelYear: MutableState<Boolean>
) {
    // Only the query form is reset. Keyword, status, selected package, pay items, the checked flag
    // and VIN history are left unchanged. isDomestic returns to true, while deepPlus and
    // useVinModelYear return to false.
    setText36(value, "")
    setText39(vin, "")
    setText42(brand, "")
    setText45(modelCode, "")
    setText48(modelYear, "")
    setText51(engine, "")
    setText54(productionLine, "")
    setProgress60(domesticProgress, 0f)
    setFlag63(isDomestic, true)
    setFlag66(deepPlus, false)
    setFlag69(useVinModelYear, false)
}

internal fun finishSuccessfulQuery(
    vinHistory: MutableState<List<VinHistoryRow>>,
    value: MutableState<String>,
    vin: MutableState<String>,
    brand: MutableState<String>,
    modelCode: MutableState<String>,
    modelYear: MutableState<String>,
    engine: MutableState<String>,
    productionLine: MutableState<String>,
    domesticProgress: MutableFloatState,
    isDomestic: MutableState<Boolean>,
    deepPlus: MutableState<Boolean>,
    useVinModelYear: MutableState<Boolean>,
    routeKey: String,
    scrollState: ScrollState,
    status: MutableState<MaintainRecordStatus>,
    selectedPkg: MutableState<MaintainRecordPkg>,
    progress: MutableFloatState,
    value2: MutableState<String>,
    checked: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    searching: MutableState<Boolean>,
    dialogVisible: MutableState<Boolean>,
    dialogMessage: MutableState<String>,
    vinValue: String
) {
    // The VIN is pushed into history from vinValue, not from the vin state, because resetForm
    // below clears vin. Moving this call after the reset would still work only because vinValue is
    // a separate copy.
    setVinHistory87(vinHistory, pushVinHistory(readVinHistory(vinHistory), vinValue))
    resetForm(
        value,
        vin,
        brand,
        modelCode,
        modelYear,
        engine,
        productionLine,
        domesticProgress,
        isDomestic,
        deepPlus,
        useVinModelYear
    )
    // The snapshot is saved after the reset, so a later return restores a blank form with the
    // updated history. value2 fills the keyword slot and value fills the value slot, matching the
    // parameter order of saveReturnState.
    saveReturnState(
        routeKey,
        scrollState,
        status,
        selectedPkg,
        progress,
        value2,
        value,
        vin,
        brand,
        modelCode,
        modelYear,
        engine,
        productionLine,
        checked,
        domesticProgress,
        isDomestic,
        deepPlus,
        useVinModelYear,
        payItems,
        searching,
        dialogVisible,
        dialogMessage,
        vinHistory
    )
}

internal fun openDetails(
    navigateTo: (String, Map<String, Any>) -> Unit,
    routeKey: String,
    scrollState: ScrollState,
    status: MutableState<MaintainRecordStatus>,
    selectedPkg: MutableState<MaintainRecordPkg>,
    progress: MutableFloatState,
    keyword: MutableState<String>,
    value: MutableState<String>,
    vin: MutableState<String>,
    brand: MutableState<String>,
    modelCode: MutableState<String>,
    modelYear: MutableState<String>,
    engine: MutableState<String>,
    productionLine: MutableState<String>,
    checked: MutableState<Boolean>,
    domesticProgress: MutableFloatState,
    isDomestic: MutableState<Boolean>,
    deepPlus: MutableState<Boolean>,
    useVinModelYear: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    searching: MutableState<Boolean>,
    dialogVisible: MutableState<Boolean>,
    dialogMessage: MutableState<String>,
    vinHistory: MutableState<List<VinHistoryRow>>,
    details: Map<String, Any>
) {
    // The details map is passed whole under the single key currentItem.
    navigateToChild(
        navigateTo,
        routeKey,
        scrollState,
        status,
        selectedPkg,
        progress,
        keyword,
        value,
        vin,
        brand,
        modelCode,
        modelYear,
        engine,
        productionLine,
        checked,
        domesticProgress,
        isDomestic,
        deepPlus,
        useVinModelYear,
        payItems,
        searching,
        dialogVisible,
        dialogMessage,
        vinHistory,
        "pages/discover/car_maintain_record/details/details",
        mapOf("currentItem" to details)
    )
}

/**
 * Opens report records at index 1 for the current status's bookId, after saving this page's state.
 */
private fun openRecord(
    reopen: MutableState<Boolean>,
    reopenStamp: MutableLongState,
    status: MutableState<MaintainRecordStatus>,
    navigateTo: (String, Map<String, Any>) -> Unit,
    routeKey: String,
    scrollState: ScrollState,
    selectedPkg: MutableState<MaintainRecordPkg>,
    progress: MutableFloatState,
    keyword: MutableState<String>,
    value: MutableState<String>,
    vin: MutableState<String>,
    brand: MutableState<String>,
    modelCode: MutableState<String>,
    modelYear: MutableState<String>,
    engine: MutableState<String>,
    productionLine: MutableState<String>,
    checked: MutableState<Boolean>,
    domesticProgress: MutableFloatState,
    isDomestic: MutableState<Boolean>,
    deepPlus: MutableState<Boolean>,
    useVinModelYear: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    searching: MutableState<Boolean>,
    dialogVisible: MutableState<Boolean>,
    dialogMessage: MutableState<String>,
    vinHistory: MutableState<List<VinHistoryRow>>
) {
    // One timestamp serves as both reopenStamp and the route's transition request id, so the two
    // can be matched later. System.nanoTime is monotonic within the process, not wall-clock time.
    val nanoTime = System.nanoTime()
    // The reopen flag and its stamp are set before navigating, so they already hold their new
    // values when navigation begins.
    setFlag108(reopen, true)
    setTimestamp111(reopenStamp, nanoTime)
    navigateToChild(
        navigateTo,
        routeKey,
        scrollState,
        status,
        selectedPkg,
        progress,
        keyword,
        value,
        vin,
        brand,
        modelCode,
        modelYear,
        engine,
        productionLine,
        checked,
        domesticProgress,
        isDomestic,
        deepPlus,
        useVinModelYear,
        payItems,
        searching,
        dialogVisible,
        dialogMessage,
        vinHistory,
        "pages/discover/report_records/report_records",
        mapOf(
            "index" to 1L,
            "bookId" to readStatus(status).bookId,
            "__routeTransitionRequestId" to nanoTime
        )
    )
}

internal fun unregisterPaymentCallback(callbackId: MutableState<String>) {
    // A blank id means no callback is registered, so off is skipped. Clearing the id after off
    // makes a second call a no-op.
    if (readText95(callbackId).isBlank()) {
        return
    }
    EventUtil.off(readText95(callbackId))
    setText96(callbackId, "")
}

// Query launcher and payment-result callback registration of the car maintain record screen.
internal fun executeQuery(
    scope: CoroutineScope,
    isQuery: MutableState<Boolean>,
    vim: MutableState<String>,
    pkg: MutableState<MaintainRecordPkg>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    createdDate: String,
    scrollState: ScrollState,
    recordStatus: MutableState<MaintainRecordStatus>,
    price: MutableFloatState,
    board: MutableState<String>,
    vin: MutableState<String>,
    userIsAgree: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    isShowBack: MutableState<Boolean>,
    isShowHead: MutableState<Boolean>,
    reSetVin: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    isLink: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    vinHistory: MutableState<List<VinHistoryRow>>
) {
    // A query already in flight makes this call a no-op, so repeated taps do not start parallel
    // requests.
    if (isQuerying(isQuery)) {
        return
    }
    scope.launch {
        // Inputs are read inside the coroutine, so they hold their values at launch time rather
        // than at call time.
        val mVim = getVin(vim)
        val pkgID = pkgId(pkg)
        val drivingLicenseText = getDrivingLicense(drivingLicense)
        val carOwnerText = getCarOwner(carOwner)
        val carOwnerIdText = getCarOwnerId(carOwnerId)
        val licensePlateText = getLicensePlate(licensePlate)
        val licenseInfoText = getLicenseInfo(licenseInfo)
        // 调用查询接口
        val eventNameText = getEventName(eventName)
        queryMaintainRecord(
            mVim,
            pkgID,
            drivingLicenseText,
            carOwnerText,
            carOwnerIdText,
            licensePlateText,
            licenseInfoText,
            eventNameText,
            { data ->
                openDetails(onNavigate,
                    createdDate,
                    scrollState,
                    recordStatus,
                    pkg,
                    price,
                    board,
                    drivingLicense,
                    vim,
                    vin,
                    licensePlate,
                    carOwner,
                    carOwnerId,
                    licenseInfo,
                    userIsAgree,
                    rotateAngle,
                    isShowBack,
                    isShowHead,
                    reSetVin,
                    payItems,
                    isLink,
                    privilegeLoaded,
                    eventName,
                    vinHistory,
                    data)
            },
            {
                // The VIN is read again when this callback runs, not taken from mVim, so edits
                // made during the request are used.
                finishSuccessfulQuery(
                    vinHistory,
                    drivingLicense,
                    vim,
                    vin,
                    licensePlate,
                    carOwner,
                    carOwnerId,
                    licenseInfo,
                    rotateAngle,
                    isShowBack,
                    isShowHead,
                    reSetVin,
                    createdDate,
                    scrollState,
                    recordStatus,
                    pkg,
                    price,
                    board,
                    userIsAgree,
                    payItems,
                    isLink,
                    privilegeLoaded,
                    eventName,
                    getVin(vim)
                )
                // The package reload runs in its own coroutine, so this callback returns without
                // waiting for it.
                scope.launch {
                    loadPkgQuery(pkg,recordStatus)
                }
            },
            {
                // The request reports its in-progress flag through this callback. This keeps
                // isQuery, and therefore the guard above, in step.
                setQuerying(isQuery, it)
            }
        )
    }
}

private fun registerPaymentCallback(
    registeredEvent: MutableState<String>,
    tradeId: MutableState<String>,
    order: MutableState<MaintainRecordOrder>,
    isPaying: MutableState<Boolean>,
    vim: MutableState<String>,
    pkg: MutableState<MaintainRecordPkg>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    createdDate: String,
    scrollState: ScrollState,
    recordStatus: MutableState<MaintainRecordStatus>,
    price: MutableFloatState,
    board: MutableState<String>,
    vin: MutableState<String>,
    userIsAgree: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    isShowBack: MutableState<Boolean>,
    isShowHead: MutableState<Boolean>,
    reSetVin: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    isLink: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    vinHistory: MutableState<List<VinHistoryRow>>,
    isQuery: MutableState<Boolean>,
    eventKey: String,
) {
    // Any listener from an earlier registration is dropped first, so repeated calls never leave
    // two handlers reacting to the same payment result.
    unregisterPaymentCallback(registeredEvent)
    // Records eventKey in registeredEvent; both unregister calls rely on it to know which event to
    // drop.
    setTradeId(registeredEvent, eventKey)

    EventUtil.on(eventKey) { data ->
        val payload = data.asMap() ?: emptyMap()
        // With no tradeStatus in the payload, the status falls back to the value currently held in
        // tradeId.
        val status = payload["tradeStatus"].asText(getTradeId(tradeId))
        val orderData = payload["order"].asMap()
        if (orderData != null) {
            // The order is rebuilt from the payload but keeps the price already shown, whatever
            // price the payload carries.
            setOrder(order, MaintainRecordOrder(orderData, getOrder(order).price))
        }
        setTradeStatus(tradeId, status)

        // Either the success flag or the completed status text marks the payment as done. Any
        // other outcome only updates the stored status.
        val paid = payload["success"].asBoolean() || status == "已完成"
        if (paid) {
            setPaying(isPaying, false)
            // Form values are captured here, before the switch to the main thread, so the
            // follow-up query uses what was entered when the result arrived.
            val mVim = getVin(vim)
            val pkgID = pkgId(pkg)
            val drivingLicenseText = getDrivingLicense(drivingLicense)
            val carOwnerText = getCarOwner(carOwner)
            val carOwnerIdText = getCarOwnerId(carOwnerId)
            val licensePlateText = getLicensePlate(licensePlate)
            val licenseInfoText = getLicenseInfo(licenseInfo)
            val eventNameText = getEventName(eventName)

            // 支付成功后在主线程继续处理
            CoroutineScope(Dispatchers.Main).launch {
                handlePaymentSuccess(
                    mVim = mVim,
                    pkgID = pkgID,
                    drivingLicenseText = drivingLicenseText,
                    carOwnerText = carOwnerText,
                    carOwnerIdText = carOwnerIdText,
                    licensePlateText = licensePlateText,
                    licenseInfoText = licenseInfoText,
                    eventNameText = eventNameText,
                    onNavigate = onNavigate,
                    createdDate = createdDate,
                    scrollState = scrollState,
                    pkg = pkg,
                    recordStatus = recordStatus,
                    price = price,
                    drivingLicense = drivingLicense,
                    vim = vim,
                    vin = vin,
                    board = board,
                    licensePlate = licensePlate,
                    carOwner = carOwner,
                    carOwnerId = carOwnerId,
                    licenseInfo = licenseInfo,
                    userIsAgree = userIsAgree,
                    rotateAngle = rotateAngle,
                    isShowBack = isShowBack,
                    isShowHead = isShowHead,
                    isLink = isLink,
                    payItems = payItems,
                    reSetVin = reSetVin,
                    privilegeLoaded = privilegeLoaded,
                    eventName = eventName,
                    vinHistory = vinHistory,
                    isQuery = isQuery
                )
            }

        }

        // Runs after every event, paid or not, so each registration handles exactly one payment
        // result. The coroutine launched above is already started and still completes.
        unregisterPaymentCallback(registeredEvent)
    }

}

private val logger = Logger("CarMaintainRecord")

// Creates the payment order for the selected maintenance package and opens the cashier page.
internal fun requestPaymentForQuery(
    scope: CoroutineScope,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    price: MutableFloatState,
    order: MutableState<MaintainRecordOrder>,
    tradeStatus: MutableState<String>,
    toBuy: MutableState<Boolean>,
    paymentCallbackId: MutableState<String>,
    vin: MutableState<String>,
    pkg: MutableState<MaintainRecordPkg>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    recordStatus: MutableState<MaintainRecordStatus>,
    board: MutableState<String>,
    licenseVin: MutableState<String>,
    userIsAgree: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    hasVipDiscount: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    vinHistory: MutableState<List<VinHistoryRow>>,
    isQuery: MutableState<Boolean>,
    index: Int,
) {
    scope.launch {
        // A non-positive userId counts as user data not yet loaded, so no order is requested until
        // it is.
        if (userService.user.userId <= 0L) {
            Uni.showFailToast("用户信息未加载完成，请稍后再试")
            return@launch
        }
        // Package items are fetched only when none are cached; otherwise the cached list is
        // reused.
        if (payItemsValue(payItems).isEmpty()) {
            val bookId = bookService.bookId
            setPayItems(payItems, fetchMaintainRecordItems(bookId))
        }
        // The index is clamped into the list's range, e.g. size 3 with index 5 gives 2, and index
        // -1 gives 0. An empty list gives 0 here, and every lookup below then yields null.
        val itemIndex = index.coerceIn(0, (payItemsValue(payItems).size - 1).coerceAtLeast(0))
        val selected = payItemsValue(payItems).getOrNull(itemIndex)
            ?: payItemsValue(payItems).getOrNull(1)
            ?: payItemsValue(payItems).firstOrNull()
        val maintainItemId = selected?.maintainId ?: ""
        // Without a selected item, the amount falls back to the current price.
        val maintainAmount = if (selected != null) selected.money else priceValue(price).toDouble()
        // A blank item id or a non-positive amount stops here, before any order request is sent.
        if (maintainItemId.isBlank() || maintainAmount <= 0.0) {
            Uni.showModal(
                content = "暂未获取到可购买套餐，请稍后重试",
                showCancel = false,
                confirmText = "确定",
            )
            return@launch
        }
        try {
            Uni.showLoading()
            // The order request runs on the IO dispatcher. The rest of this coroutine stays on the
            // scope's own context.
            val orderResponse: Map<String, Any?> = withContext(Dispatchers.IO) {
                requestOrderResponse(maintainItemId, maintainAmount)
            }
            // Loading is hidden here on success and in the catch block on failure, so the spinner
            // never stays up.
            Uni.hideLoading()
            val orderData = orderResponse["data"].asMap()
            // A code other than 200, or a missing data map, shows the server's msg, or a default
            // message when msg is absent.
            if (orderResponse.responseCode() != 200 || orderData == null) {
                Uni.showModal(
                    content = orderResponse["msg"].asText("获取订单信息失败"),
                    showCancel = false,
                    confirmText = "确定",
                )
                return@launch
            }
            // The order carries the amount of the selected item, not the server's figure.
            val maintainOrder = MaintainRecordOrder(orderData, maintainAmount)
            val callbackId = buildPaymentCallbackId()
            setOrder(order, maintainOrder)
            setTradeStatus(tradeStatus, "待付款")
            setToBuy(toBuy, true)
            // The callback is registered before navigating, so the callbackId passed to the
            // cashier page already has a handler.
            registerPaymentCallback(
                paymentCallbackId = paymentCallbackId,
                tradeStatus = tradeStatus,
                order = order,
                toBuy = toBuy,
                vin = vin,
                pkg = pkg,
                carOwner = carOwner,
                carOwnerId = carOwnerId,
                licensePlate = licensePlate,
                drivingLicense = drivingLicense,
                licenseInfo = licenseInfo,
                eventName = eventName,
                onNavigate = onNavigate,
                returnStateKey = returnStateKey,
                scrollState = scrollState,
                recordStatus = recordStatus,
                price = price,
                board = board,
                licenseVin = licenseVin,
                userIsAgree = userIsAgree,
                rotateAngle = rotateAngle,
                isVinVerify = isVinVerify,
                showVinKeyboard = showVinKeyboard,
                isCursor = isCursor,
                payItems = payItems,
                hasVipDiscount = hasVipDiscount,
                privilegeLoaded = privilegeLoaded,
                vinHistory = vinHistory,
                isQuery = isQuery,
                callbackId = callbackId,
            )
            navigateToChild(
                onNavigate = onNavigate,
                route = "pages/payment/cashier/cashier",
                params = mapOf(
                    "order" to maintainOrder.toRouteMap(),
                    "type" to "MAINTAIN_RECORD",
                    "callbackId" to callbackId,
                ),
                returnStateKey = returnStateKey,
                scrollState = scrollState,
                recordStatus = recordStatus,
                pkg = pkg,
                carOwner = carOwner,
                carOwnerId = carOwnerId,
                price = price,
                board = board,
                drivingLicense = drivingLicense,
                vin = vin,
                licenseVin = licenseVin,
                licensePlate = licensePlate,
                licenseInfo = licenseInfo,
                eventName = eventName,
                userIsAgree = userIsAgree,
                rotateAngle = rotateAngle,
                isVinVerify = isVinVerify,
                showVinKeyboard = showVinKeyboard,
                isCursor = isCursor,
                payItems = payItems,
                hasVipDiscount = hasVipDiscount,
                privilegeLoaded = privilegeLoaded,
                vinHistory = vinHistory,
            )
        } catch (e: Exception) {
            Uni.hideLoading()
            // Only the message is logged, not the full exception.
            logger.error("[CarMaintainRecord] requestPaymentForQuery error", e.message)
            Uni.showModal(
                content = "获取订单信息失败",
                showCancel = false,
                confirmText = "确定",
            )
        }
    }
}


/** 先 checkPaid，已支付才执行查询 */
private fun checkPaidAndExecute(
    scope: CoroutineScope,
    pkg: MutableState<MaintainRecordPkg>,
    isQuery: MutableState<Boolean>,
    vin: MutableState<String>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    onNavigate: (String, Map<String, Any>?) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    recordStatus: MutableState<MaintainRecordStatus>,
    price: MutableFloatState,
    board: MutableState<String>,
    licenseVin: MutableState<String>,
    userIsAgree: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    hasVipDiscount: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    vinHistory: MutableState<List<VinHistoryRow>>
) {
    // The call returns at once. Payment is checked in the background, and the query starts only
    // after the server replies.
    scope.launch {
        try {
            // The network call runs on the IO dispatcher. The result comes back to the scope's
            // context before any state is read or written.
            val res = withContext(Dispatchers.IO) {
                Request.api("car/califor/vehicleActionQuery.checkPaid", mapOf("value" to pkg.value))
            }
            // The query runs only when the server answers 200 and `data` is true. Any other reply,
            // such as unpaid or another code, ends here with nothing shown and no retry.
            if (res.responseCode() == 200 && res["data"].asBoolean())
                executeQuery(scope, isQuery, vin, pkg, drivingLicense, carOwner, carOwnerId,
                    licensePlate, licenseInfo, eventName, onNavigate, returnStateKey, scrollState,
                    recordStatus, price, board, licenseVin, userIsAgree, rotateAngle, isVinVerify,
                    showVinKeyboard, isCursor, payItems, hasVipDiscount, privilegeLoaded, vinHistory)
        } catch (e: Exception) { logger.warn("[CarMaintainRecord] checkPaidAndExecute error", e.message) }
    }
}

/** 取消未付款订单 */
private fun cancelUnpaidOrderIfNeeded(
    scope: CoroutineScope,
    status: MutableState<String>,
    order: MutableState<MaintainRecordOrder>
) {
    // All three must hold: the status is unpaid, the order has a positive id, and the order number
    // is not "0". Otherwise no request is sent.
    if (readStatus(status) == "待付款" && readOrder(order).id > 0 && readOrder(order).orderNumber != "0")
        scope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    Request.api("car/califor/vehicleActionQuery.cancelUnpaidOrder",
                        mapOf("value" to mapOf("method" to "DELETE", "params" to mapOf("del" to 1))))
                }
                // The order is cleared only on a 200 reply. On failure it is kept, so the next
                // resume tries to cancel it again.
                if (res.responseCode() == 200) writeOrder(order, MaintainRecordOrder())
            } catch (e: Exception) { logger.warn("[CarMaintainRecord] cancelUnpaidOrder error", e.message) }
        }
}

/** 路由切换动画完成后清除对应标记 */
@Composable
private fun routeTransitionEffect(
    requestId: MutableLongState,
    routeFlag: MutableState<Boolean>
) {
    // Keyed on Unit, so the listener is registered once for the time this composable is in the
    // composition, and removed in onDispose.
    DisposableEffect(Unit) {
        val s = EventUtil.on("main.routeTransition.finished") { p ->
            val finishedId = p.asMap()?.get("__routeTransitionRequestId").asLong()
            // A zero id never matches, so a `requestId` of 0 means no transition is awaited and
            // any finish event is ignored.
            if (finishedId != 0L && finishedId == readRequestId(requestId)) {
                setRouteFlag(routeFlag, false)
                // The id is reset after the match, so a repeated finish event with the same id
                // leaves `routeFlag` alone.
                writeRequestId(requestId, 0L)
            }
        }
        onDispose { disposeRouteTransition(s) }
    }
}

/** 生命周期：回前台时重载数据，处理待查询标记，并取消未付款订单 */
@Composable
private fun lifecycleEffect(
    owner: LifecycleOwner,
    scope: CoroutineScope,
    privilegeLoaded: MutableState<Boolean>,
    board: MutableState<String>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    price: MutableFloatState,
    pkg: MutableState<MaintainRecordPkg>,
    recordStatus: MutableState<MaintainRecordStatus>,
    hasVipDiscount: MutableState<Boolean>,
    pendingCheck: MutableState<Boolean>,
    isQuery: MutableState<Boolean>,
    vin: MutableState<String>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    onNavigate: (String, Map<String, Any>?) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    licenseVin: MutableState<String>,
    userIsAgree: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    vinHistory: MutableState<List<VinHistoryRow>>,
    status: MutableState<String>,
    order: MutableState<MaintainRecordOrder>,
    routeFlag: MutableState<Boolean>
) {
    // Keyed on `owner`, so a new owner removes the old observer and adds a fresh one.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Data is reloaded on every ON_RESUME, including the first one after the observer
                // is added.
                reloadData(scope, privilegeLoaded, board, payItems, price, pkg, recordStatus, hasVipDiscount)
                if (readPending(pendingCheck)) {
                    // The flag is cleared before the check is launched, so a second resume while
                    // the check is still in flight does not start another one.
                    writePending(pendingCheck, false)
                    checkPaidAndExecute(scope, pkg, isQuery, vin, drivingLicense, carOwner, carOwnerId,
                        licensePlate, licenseInfo, eventName, onNavigate, returnStateKey,
                        scrollState, recordStatus, price, board, licenseVin, userIsAgree, rotateAngle,
                        isVinVerify, showVinKeyboard, isCursor, payItems, hasVipDiscount, privilegeLoaded, vinHistory)
                }
                // This runs on every resume, whether or not a pending check was handled above.
                cancelUnpaidOrderIfNeeded(scope, status, order)
            }
        }
        // Adding the observer to a lifecycle already past RESUMED delivers ON_RESUME right away,
        // so the reload also runs on first composition.
        owner.lifecycle.addObserver(obs)
        onDispose { disposeLifecycleObserver(owner, obs, status, order, routeFlag) }
    }
}

/** 点击入口：返回页面 */
private fun backNavigation(returnStateKey: String, onBack: () -> Unit) =
    leavePage(returnStateKey, onBack)

/** 点击入口：打开记录 */
private fun openRecordClick(
    recordStatus: MutableState<MaintainRecordStatus>,
    requestId: MutableLongState,
    pkg: MutableState<MaintainRecordPkg>,
    onNavigate: (String, Map<String, Any>?) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    board: MutableState<String>,
    price: MutableFloatState,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    vin: MutableState<String>,
    isQuery: MutableState<Boolean>,
    licenseVin: MutableState<String>,
    rotateAngle: MutableFloatState,
    userIsAgree: MutableState<Boolean>,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    hasVipDiscount: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    vinHistory: MutableState<List<VinHistoryRow>>
) = openRecord(recordStatus, requestId, pkg, onNavigate, returnStateKey, scrollState, board, price,
    drivingLicense, carOwner, carOwnerId, licensePlate, licenseInfo, eventName, vin,
    isQuery, licenseVin, rotateAngle, userIsAgree, isVinVerify, showVinKeyboard, isCursor, payItems,
    hasVipDiscount, privilegeLoaded, vinHistory)

/** 点击入口：上传 */
private fun uploadClick(
    pkg: MutableState<MaintainRecordPkg>,
    scope: CoroutineScope,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    vin: MutableState<String>
) = onUploadClick(pkg, scope, drivingLicense, carOwner, licensePlate, licenseInfo, eventName, vin)

/** 点击入口：重置表单 */
private fun resetClick(
    vin: MutableState<String>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>
) = resetForm(vin, drivingLicense, carOwner, carOwnerId, licensePlate, licenseInfo, eventName,
    rotateAngle, isVinVerify, isCursor, payItems)

/** 点击入口：旋转角度 */
private fun rotateClick(rotateAngle: MutableFloatState) =
    writeAngle(rotateAngle, (readAngle(rotateAngle) + 90f) % 360f)

/** 点击入口：VIN 非空时打开校验 */
private fun searchClick(
    vin: MutableState<String>,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>
) { if (readVinText(vin).isNotBlank()) { setPopupFlag(isVinVerify, true); setSubmitFlag(showVinKeyboard, true) } }

/**
 * These are one-line adapters, so text fields pass their new value straight into the matching
 * state.
 */
private fun onVinChanged(vin: MutableState<String>, it: String) = setVinText(vin, it)
private fun onPlateChanged(licensePlate: MutableState<String>, it: String) = setPlateText(licensePlate, it)
private fun onOwnerChanged(carOwner: MutableState<String>, it: String) = setOwnerText(carOwner, it)
/** 点击入口：切换协议同意 */
private fun toggleAgreement(userIsAgree: MutableState<Boolean>) =
    writeFlag(userIsAgree, !readFlag(userIsAgree))

/**
 * Shared by the border and the text of BoardCard so the two always match.
 */
private val MaintainRecordRed = Color(0xFFC40000)

/**
 * Opens the protocol page with the fixed argument index = 14. All other state is forwarded
 * unchanged.
 */
fun openProtocolPage(
    navigate: (String, Map<String, Any?>) -> Unit,
    code: String,
    scrollState: ScrollState,
    isTestMode: MutableState<Boolean>,
    record: MutableState<MaintainRecordPkg>,
    menuRoomWidthPx: MutableFloatState,
    showExportDialog: MutableState<Boolean>,
    showBigScreen: MutableState<Boolean>,
    showMaintainRecordQuery: MutableState<Boolean>,
    showVinQuery: MutableState<Boolean>,
    showApplySecond: MutableState<Boolean>,
    showYixiadan: MutableState<Boolean>,
    showXixiadan: MutableState<Boolean>,
    currentScenario: MutableState<String>,
    showUploadTab: MutableState<Boolean>,
    slideOffsetPx: MutableFloatState,
    showPdfDialog: MutableState<Boolean>,
    showTestButtons: MutableState<Boolean>,
    autoExit1Enabled: MutableState<Boolean>,
    autoExit2Enabled: MutableState<Boolean>,
    selectedFontSize: MutableState<String>,
    allowAutoManagePopupLeftSlide: MutableState<Boolean>,
    s1ManagePopupAutoLeftSlideEnabled: MutableState<Boolean>,
    enableManagePopupAutoLeftSlide: MutableState<Boolean>
) {
    // navigateToChild takes its state arguments by position, and many share the type
    // MutableState<Boolean>, so a swapped pair still compiles. Keep this order in step with the
    // other page openers; the route and its argument map always come last.
    navigateToChild(
        navigate,
        code,
        scrollState,
        isTestMode,
        record,
        menuRoomWidthPx,
        showExportDialog,
        showBigScreen,
        showMaintainRecordQuery,
        showVinQuery,
        showApplySecond,
        showYixiadan,
        showXixiadan,
        currentScenario,
        showUploadTab,
        slideOffsetPx,
        showPdfDialog,
        showTestButtons,
        autoExit1Enabled,
        autoExit2Enabled,
        selectedFontSize,
        allowAutoManagePopupLeftSlide,
        s1ManagePopupAutoLeftSlideEnabled,
        enableManagePopupAutoLeftSlide,
        "pages/common/protocol/protocol",
        mapOf("index" to 14)
    )
}

/**
 * Unlike the other openers, record is the first parameter here, yet it is still passed fifth to
 * navigateToChild. Callers must follow this signature, not the shape of the others.
 */
fun openMaintainRecordPage(
    record: MutableState<MaintainRecordPkg>,
    navigate: (String, Map<String, Any?>) -> Unit,
    code: String,
    scrollState: ScrollState,
    isTestMode: MutableState<Boolean>,
    menuRoomWidthPx: MutableFloatState,
    showExportDialog: MutableState<Boolean>,
    showBigScreen: MutableState<Boolean>,
    showMaintainRecordQuery: MutableState<Boolean>,
    showVinQuery: MutableState<Boolean>,
    showApplySecond: MutableState<Boolean>,
    showYixiadan: MutableState<Boolean>,
    showXixiadan: MutableState<Boolean>,
    currentScenario: MutableState<String>,
    showUploadTab: MutableState<Boolean>,
    slideOffsetPx: MutableFloatState,
    showPdfDialog: MutableState<Boolean>,
    showTestButtons: MutableState<Boolean>,
    autoExit1Enabled: MutableState<Boolean>,
    autoExit2Enabled: MutableState<Boolean>,
    selectedFontSize: MutableState<String>,
    allowAutoManagePopupLeftSlide: MutableState<Boolean>,
    s1ManagePopupAutoLeftSlideEnabled: MutableState<Boolean>,
    enableManagePopupAutoLeftSlide: MutableState<Boolean>
) {
    // A bookId of zero or below counts as absent, so the current book from getBookService() is
    // sent instead.
    navigateToChild(
        navigate,
        code,
        scrollState,
        isTestMode,
        record,
        menuRoomWidthPx,
        showExportDialog,
        showBigScreen,
        showMaintainRecordQuery,
        showVinQuery,
        showApplySecond,
        showYixiadan,
        showXixiadan,
        currentScenario,
        showUploadTab,
        slideOffsetPx,
        showPdfDialog,
        showTestButtons,
        autoExit1Enabled,
        autoExit2Enabled,
        selectedFontSize,
        allowAutoManagePopupLeftSlide,
        s1ManagePopupAutoLeftSlideEnabled,
        enableManagePopupAutoLeftSlide,
        "pages/payment/maintain-record/maintainRecord",
        // Falls back to the current book when the record carries no book id
        mapOf("bookId" to (if (readRecord(record).bookId > 0) readRecord(record).bookId else getBookService().bookId))
    )
}

fun runStartQuery(
    record: MutableState<MaintainRecordPkg>,
    jobId: MutableIntState,
    showResult: MutableState<Boolean>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    progress: MutableIntState,
    coroutineScope: CoroutineScope,
    maintainItems: MutableState<List<MaintainItem>>,
    faultItems: MutableState<List<FaultItem>>,
    techItems: MutableState<List<TechItem>>,
    menuRoomWidthPx: MutableFloatState,
    selectedPage: MutableState<String>,
    allowAutoManagePopupLeftSlide: MutableState<Boolean>,
    s1ManagePopupAutoLeftSlideEnabled: MutableState<Boolean>,
    enableManagePopupAutoLeftSlide: MutableState<Boolean>,
    vin: MutableState<String>,
    bookId: MutableState<Long>,
    expandedCardIndex: MutableState<Boolean>,
    selectedFontSize: MutableState<String>,
    showApplySecond: MutableState<Boolean>,
    autoExit2Enabled: MutableState<Boolean>,
    navigate: (String, Map<String, Any?>) -> Unit,
    code: String,
    scrollState: ScrollState,
    isTestMode: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    slideOffsetPx: MutableFloatState,
    showUploadTab: MutableState<Boolean>,
    currentScenario: MutableState<String>,
    maintainRecordJson: MutableState<String>,
    showPdfDialog: MutableState<Boolean>,
    showTestButtons: MutableState<Boolean>
) {
    // Arguments are positional and many share the type MutableState<Boolean>, so a swapped pair
    // still compiles; keep this order exactly in step with startQuery's parameter list.
    startQuery(record, jobId, showResult, error, loading, progress, coroutineScope, maintainItems, faultItems, techItems, menuRoomWidthPx, selectedPage, allowAutoManagePopupLeftSlide, s1ManagePopupAutoLeftSlideEnabled, enableManagePopupAutoLeftSlide, vin, bookId, expandedCardIndex, selectedFontSize, showApplySecond, autoExit2Enabled, navigate, code, scrollState, isTestMode, isLoaded, slideOffsetPx, showUploadTab, currentScenario, maintainRecordJson, showPdfDialog, showTestButtons)
}

fun openExamplePage(
    navigate: (String, Map<String, Any?>) -> Unit,
    code: String,
    scrollState: ScrollState,
    isTestMode: MutableState<Boolean>,
    record: MutableState<MaintainRecordPkg>,
    menuRoomWidthPx: MutableFloatState,
    showExportDialog: MutableState<Boolean>,
    showBigScreen: MutableState<Boolean>,
    showMaintainRecordQuery: MutableState<Boolean>,
    showVinQuery: MutableState<Boolean>,
    showApplySecond: MutableState<Boolean>,
    showYixiadan: MutableState<Boolean>,
    showXixiadan: MutableState<Boolean>,
    currentScenario: MutableState<String>,
    showUploadTab: MutableState<Boolean>,
    slideOffsetPx: MutableFloatState,
    showPdfDialog: MutableState<Boolean>,
    showTestButtons: MutableState<Boolean>,
    autoExit1Enabled: MutableState<Boolean>,
    autoExit2Enabled: MutableState<Boolean>,
    selectedFontSize: MutableState<String>,
    allowAutoManagePopupLeftSlide: MutableState<Boolean>,
    s1ManagePopupAutoLeftSlideEnabled: MutableState<Boolean>,
    enableManagePopupAutoLeftSlide: MutableState<Boolean>
) {
    // The example page needs no arguments, so an empty map is passed rather than null.
    navigateToChild(
        navigate,
        code,
        scrollState,
        isTestMode,
        record,
        menuRoomWidthPx,
        showExportDialog,
        showBigScreen,
        showMaintainRecordQuery,
        showVinQuery,
        showApplySecond,
        showYixiadan,
        showXixiadan,
        currentScenario,
        showUploadTab,
        slideOffsetPx,
        showPdfDialog,
        showTestButtons,
        autoExit1Enabled,
        autoExit2Enabled,
        selectedFontSize,
        allowAutoManagePopupLeftSlide,
        s1ManagePopupAutoLeftSlideEnabled,
        enableManagePopupAutoLeftSlide,
        "pages/discover/car_maintain_record/example/example",
        emptyMap()
    )
}

fun onVinChanged(
    vin: MutableState<String>,
    it: String
) {
    // Every edit is normalized before it is stored, so this path never writes raw input to vin.
    setVin(vin, normalizeVin(it))
}

fun onVinResult(
    vin: MutableState<String>,
    showVinQuery: MutableState<Boolean>,
    showMaintainRecordQuery: MutableState<Boolean>,
    it: VinResult
) {
    // A scanned VIN goes through the same normalizeVin as typed input, so both sources store text
    // in one form.
    setVin(vin, normalizeVin(it.vin))
    // Both query popups close only after the VIN is stored, so the popup never closes before its
    // result is saved.
    setFirstFlag(showVinQuery, false)
    setSecondFlag(showMaintainRecordQuery, false)
}

fun onFlagsChanged(
    showVinQuery: MutableState<Boolean>,
    showMaintainRecordQuery: MutableState<Boolean>,
    code: Boolean
) {
    // Both flags always receive the same value, so the VIN query and the maintain record query
    // open and close together. Despite its name, code here is a Boolean.
    setFirstFlag(showVinQuery, code)
    setSecondFlag(showMaintainRecordQuery, code)
}

@Composable
private fun BoardCard(
    text: String,
    modifier: Modifier = Modifier
) {
    // Order matters. The clip comes before the background so the white fill gets rounded corners.
    // The border uses the same 8.dp shape so it follows the clipped edge. Padding comes last so
    // the content sits 8.dp inside the border.
    Row(modifier = modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(colorResource(id = R.color.color_FFFFFF))
        .border(2.dp, MaintainRecordRed, RoundedCornerShape(8.dp))
        .padding(8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The base size of 14 goes through getDisplayService().getFontSize instead of being used
        // directly. The text takes the same red as the border.
        Text(text = text, color = MaintainRecordRed, fontSize = getDisplayService().getFontSize(14f).sp, fontWeight = FontWeight.Bold)
    }
}

private fun buildPaymentCallbackId(): String {
    // The random suffix keeps two ids created in the same millisecond from usually matching.
    return "maintain-record-query-payment-${System.currentTimeMillis()}-${(0..9999).random()}"
}

internal fun parseProductId(value: String): String {
    val text = value.trim()
    // The literals "0", "null" and "undefined" (any case) count as no product and become an empty
    // string.
    return if (text.isBlank() || text == "0" || text.equals("null", ignoreCase = true) || text.equals("undefined", ignoreCase = true)) "" else text
}

internal fun formatPrice(value: Double): String {
    val longValue = value.toLong()
    // Whole values drop the decimal part: 12.0 gives "12元", 12.5 gives "12.5元".
    return if (value == longValue.toDouble()) "${longValue}元" else "${value}元"
}

internal fun sameCharRate(left: String, right: String): Double {
    // Compares positions only, so strings of different length score 0.0; "ABCD" against "ABCE"
    // gives 3/4 = 0.75.
    if (left.length != right.length || left.isBlank()) return 0.0
    val same = left.indices.count { left[it] == right[it] }
    return same.toDouble() / left.length
}

internal fun recentVinCount(history: List<VinHistoryRow>, vin: String, windowMillis: Long): Int {
    val now = System.currentTimeMillis()
    return history.count {
        // An entry exactly windowMillis old is no longer counted.
        it.vin == vin && now - it.time < windowMillis
    }
}

private fun pushVinHistory(history: List<VinHistoryRow>, vin: String): List<VinHistoryRow> {
    val next = history + VinHistoryRow(vin, System.currentTimeMillis())
    // Keeps only the newest 50 entries.
    return if (next.size > 50) next.takeLast(50) else next
}

internal fun parseDateMillis(value: String): Long {
    // Tries the full date-time pattern first and falls back to date-only; text neither pattern
    // accepts yields 0.
    return runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(value)?.time ?: 0L
    }.getOrElse {
        runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(value)?.time ?: 0L }
            .getOrDefault(0L)
    }
}

internal fun CommonDrivingLicenseInfo.toLicenseInfoJson(): String {
    val obj = linkedMapOf<String, Any?>(
        "drivingLicense" to drivingLicense,
        "vin" to vin,
        "licensePlate" to licensePlate,
        "carOwner" to carOwner,
        "engineNumber" to engineNumber,
        "registerDate" to registerDate,
        "issueDate" to issueDate,
        "brandModel" to brandModel,
        "useCharacter" to useCharacter,
        "vehicleType" to vehicleType,
        "address" to address
    )
    rawInfo?.let { obj["info"] = it }
    return JSONObject(obj).toString()
}

internal fun Map<String, Any?>.responseCode(): Int {
    // Reads "code" first, then "status", then 0 when neither parses as an integer.
    return get("code").asInt(get("status").asInt())
}

internal fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

internal fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { opt(it).asMap() }
        is String -> runCatching { JSONArray(this).asMapList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

internal fun Any?.asText(defaultValue: String = ""): String {
    // JSONObject.NULL is treated like a missing value and yields the default.
    return if (this == null || this == JSONObject.NULL) defaultValue else when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

internal fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

internal fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> trim().toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase(Locale.ROOT) in listOf("true", "1", "yes")
        else -> defaultValue
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // Nested objects and arrays become plain maps and lists, and JSON null becomes Kotlin
        // null.
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> buildList { for (i in 0 until value.length()) add(normalizeJsonValue(value.opt(i))) }
        else -> value
    }
}
