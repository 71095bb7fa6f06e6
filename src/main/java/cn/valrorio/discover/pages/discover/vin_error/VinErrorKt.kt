/*
 * Backs a form for reporting a wrong vehicle match for a VIN: it keeps the form in one shared
 * MutableState<VinErrorUiState> that every handler reads and replaces with a copy, and it never
 * mutates the state in place. The car is chosen on a separate picker page. openCarSystem sends the
 * event name "error.carSystem", and the result returns only while carSystemEffect is registered
 * under that name. Three image groups are each capped at five entries, and remarks are capped at
 * 255 characters. submit validates the form and asks for confirmation before handing a snapshot to
 * the coroutine that sends it. The file also maps a loaded record into the state and holds small
 * drawing and URL helpers.
 */
package cn.valrorio.discover.pages.discover.vin_error

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.asStringList
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rejects a payload that parses to nothing, or one that has neither a display name nor a car id,
 * so an empty picker result never clears a car that was already chosen.
 */
private fun applyCarSystemPayload(state: MutableState<VinErrorUiState>, payload: Any?) {
    val car = toVinErrorCarInfo(payload)
    if (car == null || (car.carSystem.isBlank() && car.carId.isBlank())) return
    state.value = state.value.copy(car = car)
}

// Listens for the car-system picker result and stops listening on dispose.
fun DisposableEffectScope.carSystemEffect(
    state: MutableState<VinErrorUiState>,
): DisposableEffectResult {
    // The handle returned by on is the one that off needs, so it is kept for the dispose block
    // below.
    val callback = EventUtil.on("error.carSystem") { payload ->
        applyCarSystemPayload(state, payload)
    }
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
        onSuccess = { paths ->
            if (paths.isEmpty()) return@chooseImage
            scope.launch { chooseImages(type, current, paths, state) }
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
                // The list is read again when the user confirms, so the index applies to the group
                // as it is at that moment. An index outside the list removes nothing.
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
    // This flag is only read here, so a second tap is ignored only while other code has set it to
    // true.
    if (isSubmitting(ReportState)) return
    // Checks run in a fixed order, and the first failure shows its toast and stops. A missing car
    // uses a plain toast, while the other failures use the fail toast.
    val currentState = currentState(state)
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
                // currentState was captured before the dialog opened, so edits made while the
                // dialog is showing are not sent.
                submitVinErrorWithFeedback(ReportState, currentState, onSuccess)
            }
        },
    )
}

fun openErrorInfo(nav: (String, Map<String, Any?>) -> Unit) {
    nav("pages/discover/vin_error/error_info", mapOf())
}
fun openCarSystem(nav: (String, Map<String, Any?>) -> Unit, state: MutableState<VinErrorUiState>) {
    Uni.hideKeyboard()
    // The event and callbackId must match the name carSystemEffect listens on. The current brand,
    // series and car ids are passed so the picker can start from them.
    nav("pages/common/carsystem/carsystem", mapOf("event" to "error.carSystem", "callbackId" to "error.carSystem", "level" to 3, "carBrandId" to currentState(state).car.carBrandId, "carSeriesId" to currentState(state).car.carSeriesId, "carId" to currentState(state).car.carId))
}
/**
 * take truncates silently: a 300-character paste keeps its first 255 characters.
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

internal suspend fun submitVinError(state: VinErrorUiState) {
    // An errId of 0 means a new report, which sends the userId and vin. Any other errId edits an
    // existing report, which is sent by id without the vin.
    val params = if (state.errId == 0) {
        mapOf(
            "userId" to userService.getRuntimeUserId(),
            "vin" to state.vin,
            "carId" to state.car.carId,
            "remarks" to state.remarks,
            "imgList1" to state.imgList1,
            "imgList2" to state.imgList2,
            "imgList3" to state.imgList3,
        )
    } else {
        mapOf(
            "id" to state.errId,
            "carId" to state.car.carId,
            "remarks" to state.remarks,
            "imgList1" to state.imgList1,
            "imgList2" to state.imgList2,
            "imgList3" to state.imgList3,
        )
    }
    val path = if (state.errId == 0) "vin/apply/error" else "vin/modify/error"
    val res = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(url = path, data = params)
    }
    // A status other than 200 becomes an exception that carries the server msg, or a fixed message
    // when msg is blank, so callers must catch it.
    val code = responseCode(res)
    if (code != 200) {
        throw IllegalStateException(asString(res["msg"]).ifBlank { "Submit vin error failed" })
    }
}

internal fun Map<String, Any?>.toVinErrorUiState(): VinErrorUiState {
    val info = asMap(get("info"))
    val vin = asString(get("vin"))
    // With no info block, only the top-level vin survives and every other field keeps its default.
    if (info == null) {
        return VinErrorUiState(vin = vin)
    }
    // Blank parts are dropped before joining, and the year gets 款 appended. Example: pinpai "A",
    // niankuan "N" and empty others give "A N款".
    val carSystem = listOf(
        asString(info["pinpai"]),
        asString(info["chexi"]),
        asString(info["niankuan"]).let { if (it.isBlank()) it else "${it}款" },
        asString(info["chexing"]),
        asString(info["zhidaojia"]),
    ).filter { it.isNotBlank() }.joinToString(" ")

    // The second argument is positional and takes failReason. The record's own vin wins, and the
    // top-level vin is used only when it is blank.
    return VinErrorUiState(
        errId = asInt(info["id"]),
        asString(info["failReason"]),
        vin = asString(info["vin"]).ifBlank { vin },
        car = VinErrorCarInfo(
            carSystem,
            asString(info["pinpaiId"]),
            asString(info["chexiId"]),
            asString(info["chexingId"]),
        ),
        remarks = asString(info["remarks"]),
        imgList1 = asStringList(info["imgList1"]),
        imgList2 = asStringList(info["imgList2"]),
        imgList3 = asStringList(info["imgList3"]),
    )
}

private fun Any?.toVinErrorCarInfo(): VinErrorCarInfo? {
    val source = asMap(this) ?: return null
    val car = source.unwrapVinErrorCarPayload()

    // A ready carSystem string takes priority. Otherwise the name is built from brand, series and
    // model, each falling back to its pinyin-keyed alternative.
    val carSystem = asString(car["carSystem"]).ifBlank {
        listOf(
            asString(car["brand"]).ifBlank { asString(car["pinpai"]) },
            asString(car["series"]).ifBlank { asString(car["chexi"]) },
            asString(car["modelName"]).ifBlank { asString(car["chexing"]) },
        ).filter { it.isNotBlank() }.joinToString(" ")
    }

    return VinErrorCarInfo(
        carSystem,
        asString(car["carBrandId"]).ifBlank { asString(car["pinpaiId"]) },
        asString(car["carSeriesId"]).ifBlank { asString(car["chexiId"]) },
        asString(car["carId"]).ifBlank {
            // The car id is taken from the first non-blank of carId, chexingId and modelId.
            asString(car["chexingId"]).ifBlank { asString(car["modelId"]) }
        },
    )
}

/**
 * Returns the first of car, data, params and param that is a map, or the payload itself when none
 * of them is.
 */
private fun Map<String, Any?>.unwrapVinErrorCarPayload(): Map<String, Any?> {
    return asMap(get("car"))
        ?: asMap(get("data"))
        ?: asMap(get("params"))
        ?: asMap(get("param"))
        ?: this
}

/**
 * The JvmName annotations are needed because each wrapper has the same JVM signature as the
 * extension it calls, so without them the file would not compile.
 */
@JvmName("imagesOf") private fun images(state: VinErrorUiState, type: Int): List<String> = state.images(type)

@JvmName("withImagesOf") internal fun withImages(state: VinErrorUiState, type: Int, urls: List<String>): VinErrorUiState = state.withImages(type, urls)

@JvmName("toVinErrorCarInfoOf") private fun toVinErrorCarInfo(value: Any?): VinErrorCarInfo? = value.toVinErrorCarInfo()

/**
 * This wrapper delegates to the imported extension of the same name.
 */
@JvmName("asStringListOf") private fun asStringList(value: Any?): List<String> = value.asStringList()

/**
 * An unknown type reads as an empty group, so chooseImages then allows the full five.
 */
private fun VinErrorUiState.images(type: Int): List<String> = when (type) {
    1 -> imgList1
    2 -> imgList2
    3 -> imgList3
    else -> emptyList()
}

private fun VinErrorUiState.withImages(type: Int, urls: List<String>): VinErrorUiState {
    // Every write through withImages is capped at five images, whatever the caller passes in. An
    // unknown type leaves the state unchanged.
    val next = urls.take(5)
    return when (type) {
        1 -> copy(imgList1 = next)
        2 -> copy(imgList2 = next)
        3 -> copy(imgList3 = next)
        else -> this
    }
}

@Composable
internal fun rememberRemarkHeight(remarks: String): Dp {
    // Characters outside Latin-1 count as two width units.
    val units = remarks.sumOf { if (it.code > 0xFF) 2 else 1 }
    // Example: 120 width units give 3 lines and 120, which is raised to 140 and then halved to
    // 70dp. 300 units give 7 lines and 240, which is halved to 120dp. The height is never below
    // 70dp.
    val lines = (units / 50) + 1
    return (((lines * 30) + 30).coerceAtLeast(140) / 2f).dp
}

internal fun Modifier.drawHairlineBorder(color: Color, radius: Dp): Modifier =
    drawBehind {
        // The stroke is centred on the edge of the bounds, so half of its width falls outside the
        // drawn area.
        val strokeWidth = 0.5.dp.toPx()
        val radiusPx = radius.toPx()
        drawRoundRect(
            color = color,
            topLeft = Offset.Zero,
            size = size,
            cornerRadius = CornerRadius(radiusPx, radiusPx),
            style = Stroke(width = strokeWidth),
        )
    }

internal fun Modifier.dashedBorder(color: Color): Modifier =
    drawBehind {
        val strokeWidth = 1.dp.toPx()
        drawRoundRect(
            color = color,
            topLeft = Offset.Zero,
            size = size,
            cornerRadius = CornerRadius.Zero,
            style = Stroke(
                width = strokeWidth,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
            ),
        )
    }

internal fun String.thumbnailUrl(): String {
    // The style query is added only once, so calling this again on its own result leaves the URL
    // unchanged.
    return if (contains("?x-oss-process=")) this else "$this?x-oss-process=style/suoluetu"
}
