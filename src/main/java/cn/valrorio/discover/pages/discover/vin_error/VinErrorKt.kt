package cn.valrorio.discover.pages.discover.vin_error

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun applyCarSystemPayload(state: MutableState<VinErrorUiState>, payload: Any?) {
    val car = toVinErrorCarInfo(payload)
    // Ignores an empty pick (null payload, or both carSystem and carId blank) so the previous car
    // selection stays.
    if (car == null || (car.carSystem.isBlank() && car.carId.isBlank())) return
    state.value = state.value.copy(car = car)
}

// Listens for the car-system picker result and stops listening on dispose.
fun DisposableEffectScope.carSystemEffect(
    state: MutableState<VinErrorUiState>,
): DisposableEffectResult {
    val callback = EventUtil.on("error.carSystem") { payload ->
        applyCarSystemPayload(state, payload)
    }
    // Unregisters on dispose so the callback cannot write into state after the screen is gone.
    return onDispose { EventUtil.off(callback) }
}

private fun chooseImages(
    state: MutableState<VinErrorUiState>,
    scope: CoroutineScope,
    type: Int,
) {
    Uni.hideKeyboard()
    val current = images(state.value, type)
    // Each image group holds at most 5 images.
    val count = 5 - current.size
    if (count <= 0) return
    Uni.chooseImage(
        count = count,
        success = { paths ->
            if (paths.isEmpty()) return@chooseImage
            scope.launch {
                // Uploads run one after another in pick order. If any upload throws, the coroutine
                // ends before the assignment and the group is unchanged.
                val uploaded = paths.map { Api.uploadFile("userHead", it) }
                // The new list is built from the snapshot taken before the picker opened, plus the
                // uploaded URLs.
                state.value = withImages(state.value, type, current + uploaded)
            }
        },
    )
}

private fun previewImage(
    state: MutableState<VinErrorUiState>,
    type: Int,
    url: String,
) {
    Uni.hideKeyboard()
    val urls = images(state.value, type)
    Uni.previewImage(
        urls = urls,
        current = urls.indexOf(url).coerceAtLeast(0),
    )
}

private fun deleteImage(
    state: MutableState<VinErrorUiState>,
    type: Int,
    deleteIndex: Int,
) {
    Uni.hideKeyboard()
    Uni.showModal(
        content = "确定删除此照片吗？",
        cancelText = "取消",
        confirmText = "确定",
        success = { res ->
            if (res.confirm) {
                // Reads the group at confirm time. An out-of-range index removes nothing.
                state.value = withImages(
                    state.value,
                    type,
                    images(state.value, type).filterIndexed { k, _ -> k != deleteIndex },
                )
            }
        },
    )
}

private fun isSubmitting(ReportState: MutableState<Boolean>): Boolean {
    return ReportState.value
}

private fun setSubmitting(ReportState: MutableState<Boolean>, value: Boolean) {
    ReportState.value = value
}

private fun currentState(state: MutableState<VinErrorUiState>): VinErrorUiState = state.value

private fun submit(
    ReportState: MutableState<Boolean>,
    state: MutableState<VinErrorUiState>,
    scope: CoroutineScope,
    onSuccess: () -> Unit,
) {
    // Ignores taps while a submission is in flight.
    if (isSubmitting(ReportState)) return
    // One snapshot feeds both the checks and the request, so edits made while the confirm dialog
    // is open are not sent.
    val currentState = currentState(state)
    // Checks run in this order, and only the first failure is shown.
    if (currentState.car.carId.isBlank()) {
        Uni.showToast(title = "请选择正确车型")
        return
    }
    if (currentState.remarks.isBlank()) {
        Uni.showFailToast(title = "请填写理由")
        return
    }
    if (currentState.imgList1.isEmpty()) {
        Uni.showFailToast(title = "请上传特殊部位照片")
        return
    }
    if (currentState.imgList2.isEmpty()) {
        Uni.showFailToast(title = "请上传行驶证/登记证/铭牌照片")
        return
    }
    if (currentState.imgList3.isEmpty()) {
        Uni.showFailToast(title = "请上传外观和内饰大概照片")
        return
    }

    Uni.hideKeyboard()
    Uni.showModal(
        content = "确定提交吗？",
        cancelText = "取消",
        confirmText = "确定",
        success = { res ->
            if (!res.confirm) return@showModal
            scope.launch {
                setSubmitting(ReportState, true)
                try {
                    Api.reportSubmit(
                        req = ReportSubmitReq(
                            id = 0,
                            businessType = 1,
                            brandId = currentState.car.carBrandId,
                            brandName = currentState.car.carBrand,
                            seriesId = currentState.car.carSeriesId,
                            seriesName = currentState.car.carSeries,
                            remarks = currentState.remarks,
                            fileUrls = ReportSubmitFileUrl(
                                first = currentState.imgList1,
                                second = currentState.imgList2,
                                third = currentState.imgList3,
                            ),
                            carType = currentState.car.carSystem,
                            carTypeId = currentState.car.carId,
                        ),
                    )
                    setSubmitting(ReportState, false)
                    Uni.showToast(title = "提交成功", duration = 1000)
                    // Waits as long as the toast shows before leaving the page.
                    delay(1000)
                    onSuccess()
                } catch (err: Throwable) {
                    // Clears the flag so the user can retry. No error is shown here.
                    setSubmitting(ReportState, false)
                }
            }
        },
    )
}

fun openErrorInfo(nav: (String, Map<String, Any?>) -> Unit) {
    nav("pages/discover/vin_error/error_info", mapOf())
}
fun openCarSystem(nav: (String, Map<String, Any?>) -> Unit, state: MutableState<VinErrorUiState>) {
    Uni.hideKeyboard()
    // The event name must match the "error.carSystem" name carSystemEffect listens on, or the
    // picked car never reaches this screen. The current car ids are passed along.
    nav("pages/common/carsystem/carsystem", mapOf("event" to "error.carSystem", "callbackId" to "error.carSystem", "level" to 3, "carBrandId" to currentState(state).car.carBrandId, "carSeriesId" to currentState(state).car.carSeriesId, "carId" to currentState(state).car.carId))
}
/**
 * Remarks are capped at 255 characters.
 */
fun onRemarksChanged(state: MutableState<VinErrorUiState>, value: String) { state.value = state.value.copy(remarks = value.take(255)) }
fun onChooseImages1(state: MutableState<VinErrorUiState>, scope: CoroutineScope) { chooseImages(state, scope, 1) }
fun onPreviewImage1(state: MutableState<VinErrorUiState>, url: String) { previewImage(state, 1, url) }
fun onDeleteImage1(state: MutableState<VinErrorUiState>, index: Int) { deleteImage(state, 1, index) }
fun onChooseImages2(state: MutableState<VinErrorUiState>, scope: CoroutineScope) { chooseImages(state, scope, 2) }
fun onPreviewImage2(state: MutableState<VinErrorUiState>, url: String) { previewImage(state, 2, url) }
fun onDeleteImage2(state: MutableState<VinErrorUiState>, index: Int) { deleteImage(state, 2, index) }
fun onChooseImages3(state: MutableState<VinErrorUiState>, scope: CoroutineScope) { chooseImages(state, scope, 3) }
fun onPreviewImage3(state: MutableState<VinErrorUiState>, url: String) { previewImage(state, 3, url) }
fun onDeleteImage3(state: MutableState<VinErrorUiState>, index: Int) { deleteImage(state, 3, index) }
fun onSubmitClick(
    ReportState: MutableState<Boolean>,
    state: MutableState<VinErrorUiState>,
    scope: CoroutineScope,
    onSuccess: () -> Unit,
) { submit(ReportState, state, scope, onSuccess) }
