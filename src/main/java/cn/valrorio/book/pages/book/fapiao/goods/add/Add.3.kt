package cn.valrorio.book.pages.book.fapiao.goods.add

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val goodsAddLogger = Logger("FapiaoGoodsAdd")

private fun bookIdValue(state: MutableLongState): Long = state.longValue

private fun goodsValue(state: MutableState<GoodsAddInfo>): GoodsAddInfo = state.value

private fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pickerStateValue(state: MutableState<GoodsPickerState>): GoodsPickerState = state.value

private fun readSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun writeSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// With a discount the tax rate and free type come from the matching discount type item;
// otherwise a 0% tax rate marks the goods with free type 3.
private fun applyFreeType(info: GoodsAddInfo): GoodsAddInfo {
    if (info.useDiscount) {
        // With no discount type item matching the label, the goods are returned unchanged, keeping
        // their previous tax rate and free type.
        val item = discountTypeItems.firstOrNull { it.label == info.discountType } ?: return info
        return info.copy(taxRate = item.taxRate, freeType = item.freeType)
    }
    // Only the exact text "0%" sets free type 3; any other rate resets it to 0.
    return info.copy(freeType = if (info.taxRate == "0%") 3 else 0)
}

private fun updateGoods(state: MutableState<GoodsAddInfo>, info: GoodsAddInfo) {
    setGoodsState(state, info)
}

private fun handleGoodsCodePayload(state: MutableState<GoodsAddInfo>, payload: Any?) {
    Uni.hideKeyboard()
    val extra = payload.asRecord() ?: emptyMap()
    // The payload's taxRate may list several rates joined by "、"; only the first is used, e.g.
    // "13%、9%" gives "13%", and a blank value keeps the current rate.
    val firstRate = extra["taxRate"].asText().split("、").firstOrNull().orEmpty()
    val oldGoods = goodsValue(state)
    setGoodsState(
        state, applyFreeType(
            oldGoods.copy(
                code = extra["code"].asText(),
                taxRate = firstRate.ifBlank { goodsValue(state).taxRate },
                simName = extra["simName"].asText()
            )
        )
    )
}

private fun DisposableEffectScope.goodsCodeEffect(state: MutableState<GoodsAddInfo>): DisposableEffectResult {
    val unsubscribe = EventUtil.on("goods-code") {
        handleGoodsCodePayload(state, it)
    }
    // Removes the listener when the effect leaves, so later events no longer write into this
    // screen's state.
    return onDispose { EventUtil.off(unsubscribe) }
}

private fun openPicker(
    state: MutableState<GoodsPickerState>,
    type: String,
    title: String,
    items: List<GoodsPickerItem>
) {
    setPickerState(state, GoodsPickerState(true, type, title, items))
}

private fun onPickerSelect(
    picker: MutableState<GoodsPickerState>,
    goods: MutableState<GoodsAddInfo>,
    item: GoodsPickerItem
) {
    Uni.hideKeyboard()
    val current = pickerStateValue(picker)
    val updated = when (current.type) {
        "taxRate" -> goodsValue(goods).copy(taxRate = item.label)
        "discountType" -> goodsValue(goods).copy(discountType = item.label)
        else -> goodsValue(goods)
    }
    setGoodsState(goods, applyFreeType(updated))
    setPickerState(picker, pickerStateValue(picker).copy(visible = false))
}

private fun onSave(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    goods: MutableState<GoodsAddInfo>,
    bookId: MutableLongState,
    onBack: () -> Unit
) {
    // Ignores taps while a save is in flight, so one edit never triggers two requests.
    if (readSubmitting(submitting)) return
    Uni.hideKeyboard()
    val validation = goodsValue(goods).validationMessage()
    if (validation.isNotBlank()) {
        Uni.showToast(validation)
        return
    }

    val userId = userService.user.userId
    val bid = bookIdValue(bookId)
    // Non-positive ids stop the save before any request is sent.
    if (userId <= 0 || bid <= 0) {
        Uni.showFailToast("参数异常，请稍后再试")
        return
    }

    scope.launch {
        writeSubmitting(submitting, true)
        Uni.showLoading("请稍后...")
        try {
            val response = withContext(Dispatchers.IO) {
                saveGoodsResponse(userId, goods, bookId)
            }

            Uni.hideLoading()
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMessage("操作失败"))
                return@launch
            }

            Uni.showSuccessToast(if (goodsValue(goods).isEditing()) "修改成功" else "新增成功")
            // Leaves the success toast visible for a second before leaving the screen.
            delay(1000)
            onBack()
        } catch (e: Exception) {
            Uni.hideLoading()
            goodsAddLogger.error("[FapiaoGoodsAdd] save error", e.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // Runs on success, failure and the early return after a non-200 code, so saving is
            // re-enabled on every path.
            writeSubmitting(submitting, false)
        }
    }
}
