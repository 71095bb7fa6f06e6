package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore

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
