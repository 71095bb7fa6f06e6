package cn.valrorio.discover.pages.discover.market.publish

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.constants.CustomerData
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.asStringList
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("DiscoverMarketPublish")

private fun clueValue(state: MutableState<PublishClueState>): PublishClueState {
    return state.value
}

private fun stringValue(state: MutableState<String>): String {
    return state.value
}

private fun boolValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBoolValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Every change to the clue is also kept as a draft.
private fun updateClue(state: MutableState<PublishClueState>, next: PublishClueState) {
    state.value = next
    PublishDraftCache.save(next)
}

private fun closePage(onBack: () -> Unit) {
    // The draft is cleared before leaving, so closing the page discards unsaved input.
    PublishDraftCache.clear()
    onBack()
}

private val CarAgeOptions = listOf("不限", "自定义上牌日期")
private val DaysOptions = (1..30).map { "${it}天" }

private fun addBrand(state: MutableState<PublishClueState>, brand: PublishBrandItem) {
    if (clueValue(state).brand.size >= 3) {
        Uni.showToast("最多选择3个求购车型")
        return
    }
    // A brand matching an existing one by sameAs is ignored without a toast.
    if (clueValue(state).brand.any { it.sameAs(brand) }) return
    updateClue(state, clueValue(state).copy(brand = clueValue(state).brand + brand))
}

private fun openBrandPage(openPage: (String, Map<String, Any?>) -> Unit, state: MutableState<PublishClueState>) {
    Uni.hideKeyboard()
    // This checks the three-brand limit before navigating, so the user is not sent to a picker
    // whose result would be refused; addBrand checks it again when the result arrives.
    if (clueValue(state).brand.size >= 3) {
        Uni.showToast("最多选择3个求购车型")
        return
    }
    openPage(
        "pages/common/carsystem/carsystem",
        mapOf(
            "level" to 2,
            "selectAll" to false,
            "selectCartype" to true,
            "event" to "publish.brand"
        )
    )
}

private fun openCarAgePicker(controller: SelectSingleController, state: MutableState<PublishClueState>) {
    Uni.hideKeyboard()
    controller.open(
        SelectSingleOpenParams(
            dataValue = clueValue(state).carAge.ifBlank { "不限" },
            title = "求购车龄",
            list = CarAgeOptions
        )
    )
}

private fun confirmCarAge(state: MutableState<PublishClueState>, result: SelectSingleResult) {
    val age = result.label.ifBlank { "不限" }
    // Custom dates already chosen are kept; the defaults fill only blank dates.
    if (age == "自定义上牌日期") {
        val defaultRange = defaultDateRange()
        updateClue(
            state,
            clueValue(state).copy(
                carAge = age,
                startDate = clueValue(state).startDate.ifBlank { defaultRange.first },
                endDate = clueValue(state).endDate.ifBlank { defaultRange.second }
            )
        )
    } else {
        // Other ages clear the date range, so validate never asks for dates the user can no longer
        // see.
        updateClue(
            state,
            clueValue(state).copy(
                carAge = age,
                startDate = "",
                endDate = ""
            )
        )
    }
}

private fun openDateDialog(state: MutableState<Boolean>) {
    Uni.hideKeyboard()
    setBoolValue(state, true)
}

private fun confirmLicenceDate(state: MutableState<PublishClueState>, result: DatePickerBothResult) {
    updateClue(
        state,
        clueValue(state).copy(
            startDate = result.startDate,
            endDate = result.endDate
        )
    )
}

private fun openLicensePlatePage(openPage: (String, Map<String, Any?>) -> Unit) {
    Uni.hideKeyboard()
    openPage(
        "pages/common/location/location",
        mapOf(
            "event" to "publish.licensePlate",
            "hideNationwide" to true
        )
    )
}

private fun openDaysPicker(controller: SelectSingleController, state: MutableState<PublishClueState>) {
    Uni.hideKeyboard()
    controller.open(
        SelectSingleOpenParams(
            dataValue = clueValue(state).days.toString(),
            title = "求购期限",
            list = DaysOptions
        )
    )
}

private fun confirmDays(state: MutableState<PublishClueState>, result: SelectSingleResult) {
    // The picker value is tried first, then the label without its 天 suffix, so "7天" gives 7;
    // anything unparseable leaves the clue unchanged.
    val days = result.value.toIntOrNull() ?: result.label.removeSuffix("天").toIntOrNull() ?: return
    // Only 1 to 30 days are accepted, matching DaysOptions; other values are dropped silently.
    if (days !in 1..30) return
    updateClue(state, clueValue(state).copy(days = days))
}

private fun openOutsideColorPage(openPage: (String, Map<String, Any?>) -> Unit, state: MutableState<PublishClueState>) {
    Uni.hideKeyboard()
    openPage(
        "pages/book/common/muti_selector/muti_selector",
        mapOf(
            "title" to "外观颜色",
            "event" to "publish.outsideColor",
            "max" to 5,
            "item" to clueValue(state).outsideColor,
            "selected" to clueValue(state).outsideColor,
            "list" to CustomerData.outColor.map { mapOf("label" to it.label) }
        )
    )
}

private fun validate(state: MutableState<PublishClueState>): Boolean {
    if (clueValue(state).brand.isEmpty()) {
        Uni.showToast("请选择求购车型")
        return false
    }
    if (
        clueValue(state).carAge == "自定义上牌日期" &&
        (clueValue(state).startDate.isBlank() || clueValue(state).endDate.isBlank())
    ) {
        Uni.showToast("请选择上牌日期")
        return false
    }
    return true
}

private fun doPublish(scope: kotlinx.coroutines.CoroutineScope, onBack: () -> Unit, state: MutableState<PublishClueState>) {
    val userId = userService.getRuntimeUserId()
    // A non-positive id is treated as not logged in, and nothing is sent.
    if (userId <= 0L) {
        Uni.showToast("请先登录")
        return
    }
    Uni.showLoading("发布中...")
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) { requestPublish(userId, state) }
            // Loading is hidden on both the success and the failure branch; the catch below hides
            // it too.
            Uni.hideLoading()
            if (responseCode(result).isSuccessCode()) {
                Uni.showSuccessToast("发布成功")
                EventUtil.fire("clue.reload", true)
                EventUtil.fire("myClue.reload", true)
                // Waiting one second lets the success toast show before the page closes.
                delay(1000)
                // The draft is cleared only after a successful publish, so a failed or errored
                // attempt keeps the user's input.
                PublishDraftCache.clear()
                onBack()
            } else {
                Uni.showFailToast(asString(result["msg"]).ifBlank { "发布失败" })
            }
        } catch (error: Exception) {
            Uni.hideLoading()
            logger.error("[DiscoverMarketPublish] publish error", error.message)
            Uni.showFailToast("网络异常，请稍候再试")
        }
    }
}

private fun onPublish(state: MutableState<PublishClueState>, scope: kotlinx.coroutines.CoroutineScope, onBack: () -> Unit) {
    Uni.hideKeyboard()
    // Validation runs before the confirm dialog, and publishing starts only when the user
    // confirms.
    if (!validate(state)) return
    Uni.showModal(
        title = "提示",
        content = "确定发布吗？",
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm) doPublish(scope, onBack, state)
    }
}

private fun applyBrandPayload(state: MutableState<PublishClueState>, payload: Any?) {
    val brand = payload.asMap() ?: return
    // Payloads flagged switchTemplateOnly carry no brand to add and are ignored.
    if (brand["switchTemplateOnly"] == true) return
    addBrand(state, brand.toPublishBrandItem())
}

private fun applyOutsideColorPayload(state: MutableState<PublishClueState>, payload: Any?) {
    // The returned list replaces the previous colours rather than adding to them.
    updateClue(state, clueValue(state).copy(outsideColor = payload.asStringList()))
}

private fun applyLicensePlatePayload(state: MutableState<PublishClueState>, payload: Any?) {
    val value = payload.asMap().orEmpty()
    val province = asString(value["province"])
    val city = asString(value["city"])
    // The province is prefixed only when it is present and differs from the city, e.g. "P" and "C"
    // give "P-C", while "C" and "C" give "C".
    val plate = if (province.isBlank() || province == city) city else "$province-$city"
    updateClue(state, clueValue(state).copy(licensePlate = plate, city = city))
}
