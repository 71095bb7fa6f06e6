/*
 * Runs the non-UI side of the car maintenance record query screen: the record query, the
 * pay-then-query sequence and the saved page snapshot. Before any child page opens,
 * navigateToChild copies the screen's many Compose state holders and its scroll offset into
 * PageReturnStateStore under a route key. requestPaymentForQuery creates an order, registers a
 * one-shot EventUtil handler under a generated callback id kept in a state holder, and opens the
 * cashier page with that id. When the result counts as paid, the handler re-reads the form and
 * runs registerPaymentCallbackQuery on the main dispatcher. The closing helpers coerce loosely
 * typed JSON and map values into Kotlin types with fallback defaults.
 */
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
 * Each of these one-line helpers reads or writes the current value of a single state holder. A
 * read made through them inside composition or a snapshot observer is recorded just as reading
 * .value directly would be.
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
private fun setText36(state: MutableState<String>, value: String) { state.value = value }
private fun setText39(state: MutableState<String>, value: String) { state.value = value }
private fun setText42(state: MutableState<String>, value: String) { state.value = value }
private fun setText45(state: MutableState<String>, value: String) { state.value = value }
private fun setText48(state: MutableState<String>, value: String) { state.value = value }
private fun setText51(state: MutableState<String>, value: String) { state.value = value }
private fun setText54(state: MutableState<String>, value: String) { state.value = value }
private fun setProgress60(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setVinHistory87(state: MutableState<List<VinHistoryRow>>, value: List<VinHistoryRow>) { state.value = value }
private fun setText96(state: MutableState<String>, value: String) { state.value = value }
private fun setTimestamp111(state: MutableLongState, value: Long) { state.longValue = value }
/**
 * This is the flag that executeQuery checks before it starts another query. In this file it is
 * written only through the last callback that executeQuery passes to queryMaintainRecord.
 */
private fun isQuerying(state: MutableState<Boolean>) = state.value
private fun setQuerying(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getVin(state: MutableState<String>) = state.value
private fun getDrivingLicense(state: MutableState<String>) = state.value
private fun getCarOwner(state: MutableState<String>) = state.value
private fun getCarOwnerId(state: MutableState<String>) = state.value
private fun getLicensePlate(state: MutableState<String>) = state.value
private fun getLicenseInfo(state: MutableState<String>) = state.value
private fun getEventName(state: MutableState<String>) = state.value
private fun getTradeId(state: MutableState<String>) = state.value
/**
 * These act on whatever holder is passed. registerPaymentCallback uses setTradeId to store the
 * callback id in paymentCallbackId, and getTradeId to read the current trade status.
 */
private fun setTradeId(state: MutableState<String>, value: String) { state.value = value }
private fun setTradeStatus(state: MutableState<String>, value: String) { state.value = value }
private fun getOrder(state: MutableState<MaintainRecordOrder>) = state.value
private fun setOrder(state: MutableState<MaintainRecordOrder>, value: MaintainRecordOrder) { state.value = value }
private fun setPaying(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setToBuy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun payItemsValue(state: MutableState<List<MaintainRecordPayItem>>) = state.value
private fun setPayItems(state: MutableState<List<MaintainRecordPayItem>>, value: List<MaintainRecordPayItem>) { state.value = value }
private fun priceValue(state: MutableFloatState) = state.floatValue

// Reloads the package after a query, then its record status.
private suspend fun loadPkgQuery(pkg: MutableState<MaintainRecordPkg>, recordStatus: MutableState<MaintainRecordStatus>) {
    // The assignment completes before refreshRecordStatus runs, so that call gets the holder
    // already containing the package just fetched by the previous book id.
    pkg.value = fetchMaintainRecordPkg(readPkg(pkg).bookId)
    refreshRecordStatus(pkg, recordStatus)
}

/**
 * Its result is the book id sent by executeQuery and by the post-payment query. For example,
 * bookId 7 with count 3 gives 7, and the same package with count 0 gives 0L.
 */
internal fun MutableState<MaintainRecordPkg>.pkgId(): Long {
    if (readPkg(this).count == 0) {
        return 0L
    }
    return readPkg(this).bookId
}

/**
 * Copies the current value of every holder, plus the scroll position in pixels, into one
 * MaintainRecordReturnSnapshot. This lets the page restore its form, dialog, pay items and VIN
 * history when the user returns. Arguments are positional, so their order must match the snapshot
 * constructor.
 */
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
    // The snapshot is keyed by routeKey, and leavePage removes it under the same key.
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

/**
 * The snapshot is saved before navigateTo is called, so this page's state is already stored when
 * the child route opens. Swapping the two steps would open the child while no snapshot of this
 * page exists yet.
 */
private fun navigateToChild(
    navigateTo: (String, Map<String, Any?>) -> Unit,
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
    params: Map<String, Any?>
) {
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
    navigateTo(routePath, params)
}

/**
 * The stored snapshot is removed before going back, so a later visit to this route starts fresh
 * instead of restoring the old form.
 */
private fun leavePage(routeKey: String, onSingleBack: () -> Unit) {
    PageReturnStateStore.remove(routeKey)
    onSingleBack()
}

/**
 * Puts the form back to its blank defaults: the seven text fields become empty, the progress
 * becomes 0, isDomestic becomes true, and deepPlus and useVinModelYear become false. The keyword,
 * selected package, pay items and VIN history are not touched.
 */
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

/**
 * Runs after a successful query. It records vinValue in the VIN history, blanks the form, then
 * writes a fresh snapshot, so returning here shows the cleared form with the new history entry.
 * The caller must read the VIN before calling, because resetForm empties it; executeQuery passes
 * getVin(vim), which is evaluated before this body runs.
 */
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
    // The history is updated before saveReturnState, so the stored snapshot already contains the
    // new entry.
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
    // value2 fills the snapshot's keyword slot and value fills its value slot, following
    // saveReturnState's parameter order.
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

/**
 * Opens the details page with the given record map under "currentItem". This page's snapshot is
 * saved first through navigateToChild.
 */
internal fun openDetails(
    navigateTo: (String, Map<String, Any?>) -> Unit,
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
    details: Map<String, Any?>
) {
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
 * Marks a pending reopen and then navigates to the report records page with index 1 and the
 * current status's bookId.
 */
private fun openRecord(
    reopen: MutableState<Boolean>,
    reopenStamp: MutableLongState,
    status: MutableState<MaintainRecordStatus>,
    navigateTo: (String, Map<String, Any?>) -> Unit,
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
    // A single nanoTime reading is stored as the reopen stamp and also sent as
    // "__routeTransitionRequestId", so both carry the same number and can be matched. Two separate
    // calls would return different values.
    val nanoTime = System.nanoTime()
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

/**
 * Calling this twice is harmless. A blank id means nothing is registered, so the call returns.
 * Otherwise it detaches the handler from EventUtil and clears the holder, which makes a second
 * call do nothing. registerPaymentCallback calls it both before registering and at the end of its
 * handler.
 */
internal fun unregisterPaymentCallback(callbackId: MutableState<String>) {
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
    // This check runs before the coroutine is launched. While the reported querying flag is true,
    // a new call does nothing.
    if (isQuerying(isQuery)) {
        return
    }
    scope.launch {
        // The field values are read once here, when the coroutine starts, and are then passed to
        // queryMaintainRecord as plain strings.
        val mVim = getVin(vim)
        val pkgID = pkg.pkgId()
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
                // finishSuccessfulQuery first clears the form and saves the snapshot. The package
                // and its status are then reloaded in a separate coroutine, so this callback does
                // not wait for the reload.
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
                scope.launch {
                    loadPkgQuery(pkg,recordStatus)
                }
            },
            { scope.launch { refreshRecordStatus(pkg, recordStatus) } },
            {
                // Copies the querying state reported by queryMaintainRecord into isQuery, which
                // the guard at the top of executeQuery reads.
                setQuerying(isQuery, it)
            }
        )
    }
}

/**
 * Connects the cashier's payment result back to this screen. Any earlier handler tracked in
 * paymentCallbackId is removed first, so this holder tracks one registration at a time. The
 * handler updates the order and trade status from the event payload. When the payment counts as
 * paid, it re-runs the record query through registerPaymentCallbackQuery.
 */
private fun registerPaymentCallback(
    paymentCallbackId: MutableState<String>,
    tradeStatus: MutableState<String>,
    order: MutableState<MaintainRecordOrder>,
    toBuy: MutableState<Boolean>,
    vin: MutableState<String>,
    pkg: MutableState<MaintainRecordPkg>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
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
    vinHistory: MutableState<List<VinHistoryRow>>,
    isQuery: MutableState<Boolean>,
    callbackId: String,
) {
    unregisterPaymentCallback(paymentCallbackId)
    // Records callbackId in paymentCallbackId; both unregister calls rely on it to know which event to
    // drop.
    setTradeId(paymentCallbackId, callbackId)

    // The data may arrive as a map, a JSONObject or a JSON string. Anything asMap cannot convert
    // becomes an empty payload, which leaves the order untouched and the status at its current
    // value.
    EventUtil.on(callbackId) { data ->
        val payload = data.asMap() ?: emptyMap()
        // With no tradeStatus in the payload, the status falls back to the value currently held in
        // tradeStatus.
        val status = payload["tradeStatus"].asText(getTradeId(tradeStatus))
        val orderData = payload["order"].asMap()
        if (orderData != null) {
            // The rebuilt order gets the price of the order already held as its second argument,
            // the same slot where requestPaymentForQuery passes the chosen amount.
            setOrder(order, MaintainRecordOrder(orderData, getOrder(order).price))
        }
        setTradeStatus(tradeStatus, status)

        // Either signal is enough. One is a truthy "success" value: true, a non-zero integer part,
        // or the trimmed strings "true", "1" or "yes". The other is a trade status equal to the
        // literal checked here. For example, a payload with "success" set to 1 counts as paid
        // whatever its tradeStatus is.
        val paid = payload["success"].asBoolean() || status == "已完成"
        if (paid) {
            setPaying(toBuy, false)
            // The form values are captured synchronously inside the handler, before the coroutine
            // below starts.
            val mVim = getVin(vin)
            val pkgID = pkg.pkgId()
            val drivingLicenseText = getDrivingLicense(drivingLicense)
            val carOwnerText = getCarOwner(carOwner)
            val carOwnerIdText = getCarOwnerId(carOwnerId)
            val licensePlateText = getLicensePlate(licensePlate)
            val licenseInfoText = getLicenseInfo(licenseInfo)
            val eventNameText = getEventName(eventName)

            // 支付成功后在主线程继续处理
            CoroutineScope(Dispatchers.Main).launch {
                // The follow-up query runs in a new scope on the main dispatcher, not in the
                // caller's scope, so cancelling the screen's scope does not cancel it.
                registerPaymentCallbackQuery(
                    queryVin = mVim,
                    queryBookId = pkgID,
                    queryDrivingLicense = drivingLicenseText,
                    queryCarOwner = carOwnerText,
                    queryCarOwnerId = carOwnerIdText,
                    queryLicensePlate = licensePlateText,
                    queryLicenseInfo = licenseInfoText,
                    queryEventName = eventNameText,
                    onNavigate = onNavigate,
                    returnStateKey = returnStateKey,
                    scrollState = scrollState,
                    pkg = pkg,
                    recordStatus = recordStatus,
                    price = price,
                    drivingLicense = drivingLicense,
                    vin = vin,
                    licenseVin = licenseVin,
                    board = board,
                    licensePlate = licensePlate,
                    carOwner = carOwner,
                    carOwnerId = carOwnerId,
                    licenseInfo = licenseInfo,
                    userIsAgree = userIsAgree,
                    rotateAngle = rotateAngle,
                    isVinVerify = isVinVerify,
                    showVinKeyboard = showVinKeyboard,
                    hasVipDiscount = hasVipDiscount,
                    payItems = payItems,
                    isCursor = isCursor,
                    privilegeLoaded = privilegeLoaded,
                    eventName = eventName,
                    vinHistory = vinHistory,
                    isQuery = isQuery
                )
            }

        }

        // This runs after every event, paid or not. After one result, the id is cleared from
        // paymentCallbackId and detached from EventUtil.
        unregisterPaymentCallback(paymentCallbackId)
    }

}

/**
 * In this file, only the catch block of requestPaymentForQuery writes to this logger.
 */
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
    // Everything below runs in the given scope. Each early exit shows a toast or modal and never
    // requests an order.
    scope.launch {
        // A user id of zero or less is treated as a user that has not finished loading.
        if (userService.user.userId <= 0L) {
            Uni.showFailToast("用户信息未加载完成，请稍后再试")
            return@launch
        }
        // Pay items are fetched by bookService's current book id only when the list is empty. The
        // result is stored back, so later calls reuse it.
        if (payItemsValue(payItems).isEmpty()) {
            val bookId = bookService.bookId
            setPayItems(payItems, fetchMaintainRecordItems(bookId))
        }
        // The requested index is clamped into the list. With three items, index 5 becomes 2 and
        // index -1 becomes 0. With an empty list the upper bound is coerced to 0, so itemIndex is
        // 0 and every lookup below returns null.
        val itemIndex = index.coerceIn(0, (payItemsValue(payItems).size - 1).coerceAtLeast(0))
        val selected = payItemsValue(payItems).getOrNull(itemIndex)
            ?: payItemsValue(payItems).getOrNull(1)
            ?: payItemsValue(payItems).firstOrNull()
        // With no selected item, maintainItemId is empty, so the check below stops the flow.
        val maintainItemId = selected?.maintainId ?: ""
        val maintainAmount = if (selected != null) selected.money else priceValue(price).toDouble()
        // An order is requested only when there is a non-blank item id and an amount above zero.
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
            // The network call runs on the IO dispatcher. The loader is hidden right after it
            // returns, and the catch block also hides it if the call throws.
            val orderResponse: Map<String, Any?> = withContext(Dispatchers.IO) {
                requestPaymentOrder(maintainItemId, maintainAmount)
            }
            Uni.hideLoading()
            val orderData = orderResponse["data"].asMap()
            // Only code 200 with a "data" object is accepted. The code is read from "code", or
            // from "status" when "code" is missing or not numeric. Otherwise the server's "msg" is
            // shown, or a fixed failure text when there is no "msg".
            if (orderResponse.responseCode() != 200 || orderData == null) {
                Uni.showModal(
                    content = orderResponse["msg"].asText("获取订单信息失败"),
                    showCancel = false,
                    confirmText = "确定",
                )
                return@launch
            }
            // The order combines the server's order data with the amount chosen locally.
            val maintainOrder = MaintainRecordOrder(orderData, maintainAmount)
            // State is updated and the handler registered before navigating, so a result posted by
            // the cashier page finds a handler already waiting under this id.
            val callbackId = buildPaymentCallbackId()
            setOrder(order, maintainOrder)
            setTradeStatus(tradeStatus, "待付款")
            setToBuy(toBuy, true)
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
            // The cashier route gets the same callbackId, and that id is how its result reaches
            // the handler registered just above.
            navigateToChild(
                onNavigate, returnStateKey, scrollState, recordStatus, pkg, price, board, drivingLicense, vin,
                licenseVin, licensePlate, carOwner, carOwnerId, licenseInfo, userIsAgree, rotateAngle, isVinVerify,
                showVinKeyboard, isCursor, payItems, hasVipDiscount, privilegeLoaded, eventName, vinHistory,
                "pages/payment/cashier/cashier",
                mapOf(
                    "order" to maintainOrder.toRouteMap(),
                    "type" to "MAINTAIN_RECORD",
                    "callbackId" to callbackId,
                ),
            )
        } catch (e: Exception) {
            // Any exception in the block hides the loader, logs only the exception message, and
            // shows a fixed failure modal.
            Uni.hideLoading()
            logger.error("[CarMaintainRecord] requestPaymentForQuery error", e.message)
            Uni.showModal(
                content = "获取订单信息失败",
                showCancel = false,
                confirmText = "确定",
            )
        }
    }
}


/**
 * Used for both the border and the text of BoardCard.
 */
private val MaintainRecordRed = Color(0xFFC40000)

/**
 * Draws a full-width card with an 8dp rounded white background, a 2dp border in MaintainRecordRed
 * and bold red text. The font size is getDisplayService().getFontSize(14f) rather than a fixed
 * 14sp.
 */
@Composable
internal fun BoardCard(
    text: String,
    modifier: Modifier = Modifier
) {
    Row(modifier = modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(colorResource(id = R.color.color_FFFFFF))
        .border(2.dp, MaintainRecordRed, RoundedCornerShape(8.dp))
        .padding(8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(text = text, color = MaintainRecordRed, fontSize = getDisplayService().getFontSize(14f).sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Joins the current time in milliseconds with a random number from 0 to 9999 inclusive. The id
 * serves both as the EventUtil event name and as the cashier route's callbackId.
 */
private fun buildPaymentCallbackId(): String {
    return "maintain-record-query-payment-${System.currentTimeMillis()}-${(0..9999).random()}"
}

/**
 * The input is trimmed first. A blank value, "0", or "null" or "undefined" in any letter case
 * becomes an empty string. For example, " 42 " gives "42" and "NULL" gives "".
 */
internal fun parseProductId(value: String): String {
    val text = value.trim()
    return if (text.isBlank() || text == "0" || text.equals("null", ignoreCase = true) || text.equals("undefined", ignoreCase = true)) "" else text
}

/**
 * Whole amounts lose their decimal part: 12.0 gives "12" followed by the unit suffix, while 12.5
 * stays "12.5". The test compares the value with its value truncated to Long.
 */
internal fun formatPrice(value: Double): String {
    val longValue = value.toLong()
    return if (value == longValue.toDouble()) "${longValue}元" else "${value}元"
}

/**
 * Returns the share of positions where both strings hold the same character, compared index by
 * index. For example, "ABCD" against "ABXD" matches 3 of 4 positions and gives 0.75. Strings of
 * different lengths, or a blank left string, give 0.0 without comparing.
 */
internal fun sameCharRate(left: String, right: String): Double {
    if (left.length != right.length || left.isBlank()) return 0.0
    val same = left.indices.count { left[it] == right[it] }
    return same.toDouble() / left.length
}

/**
 * Counts history rows with exactly this VIN, compared case-sensitively, whose age is strictly
 * under windowMillis. With a 60000 window, a row 30 seconds old counts and a row exactly 60
 * seconds old does not.
 */
internal fun recentVinCount(history: List<VinHistoryRow>, vin: String, windowMillis: Long): Int {
    val now = System.currentTimeMillis()
    return history.count {
        it.vin == vin && now - it.time < windowMillis
    }
}

/**
 * Appends the VIN with the current time and keeps only the newest 50 rows, so a 51st entry drops
 * the oldest. Repeated VINs stay as separate rows, and recentVinCount counts them one by one.
 */
private fun pushVinHistory(history: List<VinHistoryRow>, vin: String): List<VinHistoryRow> {
    val next = history + VinHistoryRow(vin, System.currentTimeMillis())
    return if (next.size > 50) next.takeLast(50) else next
}

/**
 * Tries the full date-time pattern first and, if it throws, the date-only pattern. Both use the
 * default locale and time zone. A value that neither pattern accepts gives 0.
 */
internal fun parseDateMillis(value: String): Long {
    return runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(value)?.time ?: 0L
    }.getOrElse {
        runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(value)?.time ?: 0L }
            .getOrDefault(0L)
    }
}

/**
 * Builds a JSON object holding the eleven license fields in insertion order. "info" is added only
 * when rawInfo is not null.
 */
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

/**
 * Reads "code" as an Int, falling back to "status" and then to 0. For example, {"status": "200"}
 * and {"code": 200} both give 200.
 */
internal fun Map<String, Any?>.responseCode(): Int {
    return get("code").asInt(get("status").asInt())
}

/**
 * Turns a map, a JSONObject, or a string holding a JSON object into a map. A string that does not
 * parse, or any other type, gives null. A Map is returned through an unchecked cast, so its keys
 * are not checked to be strings.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * List elements that cannot become maps are dropped instead of causing a failure. A string is
 * parsed as a JSON array, and a string that is not one gives an empty list.
 */
internal fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { opt(it).asMap() }
        is String -> runCatching { JSONArray(this).asMapList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Null and JSONObject.NULL give the default, and strings pass through as they are. Numbers and
 * booleans become their text, so 200 gives "200". Any other type, such as a map, also gives the
 * default.
 */
internal fun Any?.asText(defaultValue: String = ""): String {
    return if (this == null || this == JSONObject.NULL) defaultValue else when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Strings are trimmed before parsing, so " 12 " gives 12, while "12.5" or "abc" gives the default.
 * True maps to 1 and false to 0. A Double is truncated by toLong, so 12.9 gives 12.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Uses the same rules as asLong but returns an Int. A number outside the Int range wraps through
 * toInt.
 */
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

@JvmName("responseCodeOf") internal fun responseCode(response: Map<String, Any?>): Int = response.responseCode()

@JvmName("asMapOf") internal fun asMap(value: Any?): Map<String, Any?>? = value.asMap()

@JvmName("asBooleanOf") internal fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean = value.asBoolean(defaultValue)

@JvmName("asTextOf") internal fun asText(value: Any?, defaultValue: String = ""): String = value.asText(defaultValue)

@JvmName("asLongOf") internal fun asLong(value: Any?, defaultValue: Long = 0L): Long = value.asLong(defaultValue)

@JvmName("asDoubleOf") internal fun asDouble(value: Any?, defaultValue: Double = 0.0): Double = value.asDouble(defaultValue)

/**
 * Unlike the other converters, any string other than "true", "1" or "yes" (compared trimmed and
 * lower-cased) gives false, not the default. The default applies only to null and to types other
 * than strings, numbers and booleans. A number is truncated first, so 0.5 gives false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase(Locale.ROOT) in listOf("true", "1", "yes")
        else -> defaultValue
    }
}

/**
 * Copies entries into a LinkedHashMap in the order keys() returns them. Each value goes through
 * normalizeJsonValue, so the result holds no JSON wrapper types.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

/**
 * Null becomes null, and the check also matches JSONObject.NULL. Nested objects become maps and
 * arrays become lists, recursively. Unlike asMapList, array entries that are not objects are kept,
 * including nulls.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> buildList { for (i in 0 until value.length()) add(normalizeJsonValue(value.opt(i))) }
        else -> value
    }
}
