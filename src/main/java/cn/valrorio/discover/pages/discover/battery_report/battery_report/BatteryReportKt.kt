/*
 * Runs the battery report query and payment flow over Compose state holders.
 * checkDuplicateBeforeQuery first asks for a report on the same VIN and lets the user open it or
 * continue to checkIfNeedPay. registerPaymentCallback and paymentCallbackHandler set up a one-shot
 * event listener that updates the order and trade status and, on success, resets the form. The
 * listener's event id lives in a string state that is blank when none is registered. Small
 * accessors do the state reads and writes, and shake animations plus modal and navigation helpers
 * support the page.
 */
package cn.valrorio.discover.pages.discover.battery_report.battery_report

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableIntState
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 查询前检查重复查询，有重复记录时弹窗提示。
 * 用户选"去查看"时跳转查询详情；选"继续查询"时执行 checkIfNeedPay。
 */
internal suspend fun checkDuplicateBeforeQuery(
    vin: MutableState<String>,
    pkg: MutableState<DiscoverBatteryPkg>,
    duplicateData: MutableState<Map<String, Any?>?>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    scope: CoroutineScope,
    drivingLicense: MutableState<String>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    isQuery: MutableState<Boolean>,
    batteryItems: MutableState<List<BatteryPayItem>>,
    price: MutableState<Double>,
    order: MutableState<DiscoverBatteryOrder>,
    toBuy: MutableState<Boolean>,
    tradeStatus: MutableState<String>,
    paymentCallbackId: MutableState<String>
) {
    try {
        Uni.showLoading()
        // With a package count of 0 the lookup uses book id 0L. Otherwise activeBookId is used:
        // for example, a count of 3 with a package bookId of 0 uses the global book id.
        val selectedBookId = if (readPkg(pkg).count == 0) 0L else activeBookId(pkg)
        val duplicated = fetchDuplicatedBatteryReport(readVin(vin), selectedBookId)
        // Loading is hidden before any modal is shown, so the spinner never covers the dialog.
        Uni.hideLoading()
        if (duplicated != null) {
            // The duplicate is stored in state so the "去查看" branch can read it back later, when
            // the user taps.
            setDuplicateData(duplicateData, duplicated)
            Uni.showModal(
                title = "温馨提示",
                content = "此车架号10分钟之内已查过，请注意查询重复！可在\"查询记录\"里查看此车架号记录，请问是否继续查询？",
                showCancel = true,
                cancelText = "继续查询",
                confirmText = "去查看",
                success = { res ->
                    if (res.confirm) {
                        // This is read at tap time, so it reflects whatever the state holds then.
                        // A null value means no navigation happens.
                        val savedDuplicate = readDuplicateData(duplicateData)
                        if (savedDuplicate != null) openDetails(onNavigate, savedDuplicate)
                    } else {
                        // "继续查询" is the cancel button, so a non-confirm result continues with the
                        // normal payment check. The modal callback runs outside this try, so its
                        // exceptions are not caught below.
                        scope.checkIfNeedPay(pkg, vin, drivingLicense, onNavigate, rotateAngle,
                            isVinVerify, showVinKeyboard, isCursor, isQuery, batteryItems, price, order, toBuy, tradeStatus, paymentCallbackId)
                    }
                }
            )
            // The return stops checkIfNeedPay from running before the user has chosen; it then
            // runs only from the modal's cancel branch.
            return
        }
        scope.checkIfNeedPay(pkg, vin, drivingLicense, onNavigate, rotateAngle,
            isVinVerify, showVinKeyboard, isCursor, isQuery, batteryItems, price, order, toBuy, tradeStatus, paymentCallbackId)
    } catch (e: Exception) {
        // An exception can come before the loading indicator was hidden, for example from
        // fetchDuplicatedBatteryReport, so it is hidden again here.
        Uni.hideLoading()
        logger.error("[BatteryReport] checkDuplicateBeforeQuery error", e.message)
        Uni.showToast("网络异常，请稍后再试")
    }
}

fun unitResult() = Unit

fun ignoreUnused(s: String, map: Map<*, *>) = Unit

fun readIntState(state: MutableIntState): Int = state.intValue

/**
 * Each readX/writeX helper below only gets or sets the holder's value. The numbering does not bind
 * a helper to a particular field; the caller's argument decides which state is touched.
 */
private fun readFlag1(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag1(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag2(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readText1(state: MutableState<String>): String = state.value

fun readText2(state: MutableState<String>): String = state.value

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag3(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag4(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag5(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag5(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFloatState(state: MutableFloatState): Float = state.floatValue

private fun readPrice(state: MutableState<Double>): Double = state.value

private fun writePrice(state: MutableState<Double>, d: Double) {
    state.value = d
}

fun readPkg(state: MutableState<DiscoverBatteryPkg>): DiscoverBatteryPkg = state.value

private fun readPayItems(state: MutableState<List<BatteryPayItem>>): List<BatteryPayItem> = state.value

fun readFlag6(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag6(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag7(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag7(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readOrder(state: MutableState<DiscoverBatteryOrder>): DiscoverBatteryOrder = state.value

fun readText3(state: MutableState<String>): String = state.value

fun readText4(state: MutableState<String>): String = state.value

private fun readConfig(state: MutableState<BatterySystemConfig>): BatterySystemConfig = state.value

fun readMap(state: MutableState<Map<String, Any?>>): Map<String, Any?> = state.value

private fun readFloatState2(state: MutableFloatState): Float = state.floatValue

private fun readIntState2(state: MutableIntState): Int = state.intValue

private fun readFloatState3(state: MutableFloatState): Float = state.floatValue

private fun readIntState3(state: MutableIntState): Int = state.intValue

private fun readVin(state: MutableState<String>): String = state.value

private fun readDuplicateData(state: MutableState<Map<String, Any?>?>): Map<String, Any?>? = state.value

private fun setDuplicateData(state: MutableState<Map<String, Any?>?>, map: Map<String, Any?>?) {
    state.value = map
}

private fun writeText1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeText2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeText3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeText4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeConfig(state: MutableState<BatterySystemConfig>, config: BatterySystemConfig) {
    state.value = config
}

private fun writeOrder(state: MutableState<DiscoverBatteryOrder>, order: DiscoverBatteryOrder) {
    state.value = order
}

private fun writeFloatState1(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

private fun writeFloatState2(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

private fun writeFloatState3(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

private fun writeIntState2(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun writeIntState3(state: MutableIntState, i: Int) {
    state.intValue = i
}

// Falls back to the global book id when the package has no positive one.
fun activeBookId(state: MutableState<DiscoverBatteryPkg>): Long {
    // Only a bookId greater than 0 is kept. For example, a package bookId of 0 or -1 falls back to
    // getBookService().bookId.
    val l = readPkg(state).bookId.takeIf { it > 0L }
    return l ?: getBookService().bookId
}

internal fun refreshConfig(state: MutableState<BatterySystemConfig>) {
    // The whole config object is replaced, not merged field by field.
    writeConfig(state, readBatterySystemConfig())
}

/**
 * True when the package has a positive count or hasVipDiscount() is true. With a count of 0 the
 * result depends only on the VIP discount.
 */
internal fun showShihui(state: MutableState<DiscoverBatteryPkg>): Boolean =
    readPkg(state).count > 0 || hasVipDiscount()

/**
 * The label is derived fresh from the current price state on each call.
 */
internal fun buttonText(state: MutableState<Double>): String =
    formatPrice(readPrice(state))

/**
 * Calling this twice is harmless: a blank id returns at once, and after EventUtil.off the id is
 * cleared, so the next call returns early.
 */
fun unregisterPaymentCallback(state: MutableState<String>) {
    val s = readText4(state)
    if (s.isBlank()) {
        return
    }
    EventUtil.off(s)
    writeText4(state, "")
}

fun resetForm(
    state: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableFloatState,
    state3: MutableState<Boolean>,
    state4: MutableState<Boolean>,
    state5: MutableState<Boolean>
) {
    // Clears both text fields, sets the float state to 0, sets the first flag true and the other
    // two false.
    writeText2(state, "")
    writeText1(state1, "")
    writeFloatState1(state2, 0.0F)
    writeFlag3(state3, true)
    writeFlag4(state4, false)
    writeFlag5(state5, false)
}

// Damped horizontal shake: each offset is held for the matching duration.
internal fun runAgreeShake(scope: CoroutineScope, state: MutableIntState, state1: MutableFloatState) {
    // The offsets alternate sides with shrinking size and end at 0, so the view comes to rest. The
    // total run is 100+100+80+80+50+50+20+20+10 = 510 ms. Writing the duration before the offset
    // lets the animation pick up the matching timing.
    scope.launch {
        val floats = listOf(10.0F, -10.0F, 8.0F, -8.0F, 6.0F, -6.0F, 3.0F, -3.0F, 0.0F)
        val ints = listOf(100, 100, 80, 80, 50, 50, 20, 20, 10)
        for (i in floats.indices) {
            writeIntState2(state, ints[i])
            writeFloatState2(state1, floats[i])
            delay(ints[i].toLong())
        }
    }
}

/**
 * Same 510 ms damped sequence as runAgreeShake, but written to separate state holders so the two
 * shakes can run independently.
 */
internal fun runVinShake(scope: CoroutineScope, state: MutableIntState, state1: MutableFloatState) {
    scope.launch {
        val floats = listOf(10.0F, -10.0F, 8.0F, -8.0F, 6.0F, -6.0F, 3.0F, -3.0F, 0.0F)
        val ints = listOf(100, 100, 80, 80, 50, 50, 20, 20, 10)
        for (i in floats.indices) {
            writeIntState3(state, ints[i])
            writeFloatState3(state1, floats[i])
            delay(ints[i].toLong())
        }
    }
}

internal fun openMessageAlert(s: String) {
    // A single-button modal with no cancel option, used to show a plain message.
    Uni.showModal(
        title = "\u6e29\u99a8\u63d0\u793a",
        content = s,
        showCancel = false,
        confirmText = "\u786e\u5b9a"
    )
}

fun openDetails(function: (String, Map<String, Any?>) -> Unit, map: Map<String, Any?>) {
    // The record is passed to the details page under the key "currentItem".
    function("pages/discover/battery_report/details/details", mapOf("currentItem" to map))
}

internal fun registerPaymentCallback(
    state: MutableState<String>,
    scope: CoroutineScope,
    state1: MutableState<String>,
    state2: MutableState<DiscoverBatteryOrder>,
    state3: MutableState<Boolean>,
    state4: MutableState<String>,
    state5: MutableState<String>,
    state6: MutableState<DiscoverBatteryPkg>,
    function: (String, Map<String, Any?>) -> Unit,
    state7: MutableFloatState,
    state8: MutableState<Boolean>,
    state9: MutableState<Boolean>,
    state10: MutableState<Boolean>,
    state11: MutableState<Boolean>,
    s: String
) {
    // Any earlier listener is removed first, so only the id stored in this state stays registered.
    unregisterPaymentCallback(state)
    writeText4(state, s)
    // The same id state is passed to the handler as its last state, which lets the handler
    // unregister itself after the first event.
    EventUtil.on(s) { result ->
        paymentCallbackHandler(scope, state1, state2, state3, state4, state5, state6, function, state7,
            state8, state9, state10, state11, state, result)
    }
}

fun paymentCallbackHandler(
    scope: CoroutineScope,
    state: MutableState<String>,
    state1: MutableState<DiscoverBatteryOrder>,
    state2: MutableState<Boolean>,
    state3: MutableState<String>,
    state4: MutableState<String>,
    state5: MutableState<DiscoverBatteryPkg>,
    function: (String, Map<String, Any?>) -> Unit,
    state6: MutableFloatState,
    state7: MutableState<Boolean>,
    state8: MutableState<Boolean>,
    state9: MutableState<Boolean>,
    state10: MutableState<Boolean>,
    state11: MutableState<String>,
    o: Any?
) {
    // A payload that is not a map becomes an empty map. The status then keeps its current value
    // and the order is left untouched.
    val map: Map<String, Any?> = o.asMap() ?: emptyMap()
    // The current trade status is passed to asText as the fallback used when the payload has no
    // usable tradeStatus.
    val s = map["tradeStatus"].asText(readText3(state))
    val map1 = map["order"].asMap()
    if (map1 != null) {
        // A new order is built from the payload, but the price is carried over from the order
        // already held.
        writeOrder(state1, DiscoverBatteryOrder(map1, readOrder(state1).price))
    }
    writeText3(state, s)
    // Completion is accepted either from a true success flag or from the fixed status string
    // compared here.
    if (map["success"].asBoolean() || s == "\u5df2\u5b8c\u6210") {
        // The purchase flag is cleared before the reset runs, so the dispose handler no longer
        // treats the order as awaiting payment.
        writeFlag6(state2, false)
        scope.launch {
            paymentCompleted(state3, state4, state5, function, state6, state7, state8, state9, state10)
        }
    }
    // Every event unregisters the listener whatever its result, so a failed payment needs a new
    // registration to be heard again.
    unregisterPaymentCallback(state11)
}

private suspend fun paymentCompleted(
    text1: MutableState<String>,
    text2: MutableState<String>,
    pkg: MutableState<DiscoverBatteryPkg>,
    openPage: (String, Map<String, Any?>) -> Unit,
    progress: MutableFloatState,
    state3: MutableState<Boolean>,
    state4: MutableState<Boolean>,
    state5: MutableState<Boolean>,
    state6: MutableState<Boolean>,
) {
    // The form is reset first, then the final flag is set true.
    resetForm(text1, text2, progress, state3, state4, state5)
    writeFlag7(state6, true)
}
