package cn.valrorio.book.pages.book.customer.apply_cars

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun onApplyClick(
    submitting: MutableState<Boolean>,
    billId: MutableLongState,
    floorPrice: MutableState<String>,
    ownerName: MutableState<String>,
    phone: MutableState<String>,
    manualToken: MutableState<String>,
    authInfo: MutableState<Map<String, Any>>,
    billType: MutableState<String>,
    billInfo: MutableState<Map<String, Any>>,
    onSuccess: State<() -> Unit>
) {
    Uni.hideKeyboard()
    // Blocks a second submit while a request is still in flight.
    if (readSubmitting(submitting)) return
    if (readBillId(billId) <= 0) {
        Uni.showToast("请选择车辆")
        return
    }

    val finalFloorPrice = normalizePriceInput(readFloorPrice(floorPrice))
    // Writes the normalized price back so the field shows exactly what gets sent.
    floorPrice.value = finalFloorPrice
    if (finalFloorPrice.isBlank()) {
        Uni.showToast("请填写给操作底价")
        return
    }
    val user = readOwnerName(ownerName).trim()
    if (user.isBlank()) {
        Uni.showToast("请填写您的姓名")
        return
    }
    val phoneVal = readPhone(phone).trim()
    if (!phoneValid(phoneVal)) {
        Uni.showToast("请输入正确手机号")
        return
    }
    // A manually entered token wins; otherwise fall back to the one in the auth info.
    val token = readManualToken(manualToken).trim().ifBlank { asString(readAuthInfo(authInfo)["token"]).trim() }
    if (token.isBlank()) {
        Uni.showFailToast("找车凭证缺失，请重新打开链接")
        return
    }
    // Set before the request. The finally block clears it on every exit, including the early
    // return after success.
    writeSubmitting(submitting, true)
    Uni.showLoading("正在提交...")
    try {
        val post = buildApplyPayload(
            token = token,
            name = user,
            phone = phoneVal,
            billId = readBillId(billId),
            billType = readBillType(billType),
            floorPrice = finalFloorPrice,
            bill = readBillInfo(billInfo)
        )
        // The network call runs on the IO dispatcher so the UI thread is not blocked.
        val res = withContext(Dispatchers.IO) { httpManager.post("other/apply/bids", post) }
        if (responseCode(res) == 200) {
            Uni.showSuccessToast("提交成功")
            // Keeps the success toast on screen for a second before onSuccess runs.
            delay(1000)
            readOnSuccess(onSuccess).invoke()
            Uni.hideLoading()
            return
        }
        Uni.showFailToast(responseMsg(res, "提交失败"))
    } catch (_: Exception) {
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        writeSubmitting(submitting, false)
    }
}

private fun DisposableEffectScope.bindBillCallback(
    key: String,
    authInfo: MutableState<Map<String, Any>>,
    billType: MutableState<String>,
    selectedCarId: MutableLongState,
    draftCarId: MutableLongState,
    floorPrice: MutableState<String>
): DisposableEffectResult {
    // Subscribes before taking the sticky value, so an event posted before this effect ran is
    // still handled once.
    val subscriptionId = EventUtil.on(key) { payload ->
        handleBillCallback(authInfo, billType, selectedCarId, draftCarId, floorPrice, payload)
    }
    val initialData = EventUtil.consumeSticky(key)
    if (initialData != null) {
        handleBillCallback(authInfo, billType, selectedCarId, draftCarId, floorPrice, initialData)
    }
    // Unsubscribes by id, so only this listener is removed from the key.
    return onDispose {
        EventUtil.off(key, subscriptionId)
    }
}

private fun launchApplyClick(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    billId: MutableLongState,
    floorPrice: MutableState<String>,
    ownerName: MutableState<String>,
    phone: MutableState<String>,
    manualToken: MutableState<String>,
    authInfo: MutableState<Map<String, Any>>,
    billType: MutableState<String>,
    billInfo: MutableState<Map<String, Any>>,
    onSuccess: State<() -> Unit>
) {
    // Runs in the caller's scope, so cancelling that scope also ends the request.
    scope.launch {
        onApplyClick(
            submitting,
            billId,
            floorPrice,
            ownerName,
            phone,
            manualToken,
            authInfo,
            billType,
            billInfo,
            onSuccess
        )
    }
}

private fun selectCarItem(
    value: String,
    onCarClick: State<(String, Map<String, Any>) -> Unit>,
    detail: MutableState<Map<String, Any>>,
    selectedCarId: MutableLongState,
    draftCarId: MutableLongState
) {
    onSelectCarClick(value, onCarClick, detail, selectedCarId, draftCarId)
}

private fun onCarItemClick(
    draftCarId: MutableLongState,
    carCallback: State<(String, Map<String, Any>) -> Unit>,
    detail: MutableState<Map<String, Any>>
) {
    onCarClick(draftCarId, carCallback, detail)
}

private fun onPriceInput(floorPrice: MutableState<String>, it: String) {
    // The 6-character cap is applied after sanitizing, so the decimal point counts toward it. A
    // sanitized "1234.56" becomes "1234.5".
    floorPrice.value = sanitizeDecimalInput(it).take(6)
}
