package cn.valrorio.discover.pages.discover.vin_error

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

private suspend fun submitVinError(state: VinErrorUiState) {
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
    // An errId of 0 marks a new report, sent to the apply endpoint with userId and vin. Otherwise
    // the modify endpoint gets the id and no vin.
    val path = if (state.errId == 0) "vin/apply/error" else "vin/modify/error"
    val res = withContext(Dispatchers.IO) {
        httpManager.post(path = path, params = params)
    }
    val code = responseCode(res)
    // Any code other than 200 throws. The server's msg is used, or a fixed text when it is blank.
    if (code != 200) {
        throw IllegalStateException(asString(res["msg"]).ifBlank { "Submit vin error failed" })
    }
}

private fun Map<String, Any?>.toVinErrorUiState(): VinErrorUiState {
    val info = asMap(get("info"))
    val vin = asString(get("vin"))
    // Without an info map, only the vin is taken and the other fields keep their defaults.
    if (info == null) {
        return VinErrorUiState(vin = vin)
    }
    val carSystem = listOf(
        asString(info["pinpai"]),
        asString(info["chexi"]),
        "${asString(info["niankuan"])}款",
        asString(info["chexing"]),
        asString(info["zhidaojia"]),
    ).filter { it.isNotBlank() }.joinToString(" ")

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
            // carId wins, then chexingId, then modelId.
            asString(car["chexingId"]).ifBlank { asString(car["modelId"]) }
        },
    )
}

/**
 * The first nested map found under car, data, params, then param is used. If none exists, the map
 * itself is read as the car payload.
 */
private fun Map<String, Any?>.unwrapVinErrorCarPayload(): Map<String, Any?> {
    return asMap(get("car"))
        ?: asMap(get("data"))
        ?: asMap(get("params"))
        ?: asMap(get("param"))
        ?: this
}

/**
 * Types other than 1 to 3 read as empty, and withImages leaves the state unchanged for them.
 */
private fun VinErrorUiState.images(type: Int): List<String> = when (type) {
    1 -> imgList1
    2 -> imgList2
    3 -> imgList3
    else -> emptyList()
}

private fun VinErrorUiState.withImages(type: Int, urls: List<String>): VinErrorUiState {
    // Each image list keeps at most five URLs, and any extra are dropped.
    val next = urls.take(5)
    return when (type) {
        1 -> copy(imgList1 = next)
        2 -> copy(imgList2 = next)
        3 -> copy(imgList3 = next)
        else -> this
    }
}

@Composable
private fun rememberRemarkHeight(remarks: String): Dp {
    // Characters outside Latin-1 count as two width units.
    val units = remarks.sumOf { if (it.code > 0xFF) 2 else 1 }
    // Each 50 units adds a line. For example, 120 units gives 3 lines, so 3*30+30 = 120, raised to
    // 140, giving 70dp. 400 units gives 9 lines, so 300 becomes 150dp. The height is never below
    // 70dp.
    val lines = (units / 50) + 1
    return (((lines * 30) + 30).coerceAtLeast(140) / 2f).dp
}

private fun Modifier.drawHairlineBorder(color: Color, radius: Dp): Modifier =
    drawBehind {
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

private fun Modifier.dashedBorder(color: Color): Modifier =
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

private fun String.thumbnailUrl(): String {
    // The style is appended only when the URL has no processing parameter yet, so repeated calls
    // don't stack it.
    return if (contains("?x-oss-process=")) this else "$this?x-oss-process=style/suoluetu"
}
