/*
 * Shows a shop's business hours as a start row and an end row, and saves each edit to the server
 * as soon as it is made. On first composition it loads the shop, either by the storeId param or
 * the current shop, and splits its businessTime text into the two time states. Tapping a row opens
 * the shared time picker, and confirming a time calls save at once. save cleans up the two times,
 * puts them in order, posts them, and on success updates the in-memory shop and the local shop
 * cache. An isSaving flag blocks new picks and saves while a request is running.
 */
package cn.valrorio.shop.pages.shop.manage.business_time

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.TimePicker
import cn.valrorio.common.components.TimePickerController
import cn.valrorio.common.components.TimePickerMode
import cn.valrorio.common.components.TimePickerOptions
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Fallback times used wherever a stored, typed or picked time cannot be parsed; start and end each
 * have their own default.
 */
private const val DEFAULT_START_TIME = "09:00"
private const val DEFAULT_END_TIME = "18:00"

/**
 * Page entry point; onNavigate is accepted for a uniform page signature but never called here.
 */
@Composable
fun ShopManageBusinessTimePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("ShopManageBusinessTimePage") }
    val scope = rememberCoroutineScope()

    val pageBgColor = colorResource(id = R.color.color_F0F0F0)
    val blockBgColor = colorResource(id = R.color.color_FFFFFF)
    val textColor = colorResource(id = R.color.color_000000)
    val lineColor = colorResource(id = R.color.color_DCDCDC)
    val pressedColor = colorResource(id = R.color.color_pressed)

    val scrollState = rememberScrollState()
    // One controller drives the single TimePicker drawn at the bottom of the Box, and both rows
    // share it.
    val timePickerController = remember { TimePickerController() }
    // Stays null until the LaunchedEffect finishes loading, so a save tapped before then shows the
    // failure toast.
    var shop by remember { mutableStateOf<Shop?>(null) }
    var startTime by remember { mutableStateOf(DEFAULT_START_TIME) }
    var endTime by remember { mutableStateOf(DEFAULT_END_TIME) }
    var isSaving by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // The storeId param may be a number or numeric text, e.g. "12" gives 12; a missing or
        // non-positive id falls back to the current shop.
        val targetStoreId = params["storeId"].asLong(0L)
        val loaded = if (targetStoreId > 0L) shopService.getShop(targetStoreId) else shopService.getCurrentShop()
        shop = loaded
        // A null shop or missing businessTime becomes an empty string, which parses to the
        // 09:00/18:00 defaults.
        val parsed = parseBusinessTime(loaded?.businessTime.orEmpty())
        startTime = parsed.first
        endTime = parsed.second
    }

    // Cleanup on leaving the page closes any open picker and hides a loading overlay a pending
    // save may still show.
    DisposableEffect(Unit) {
        onDispose {
            timePickerController.close()
            Uni.hideLoading()
        }
    }

    fun save() {
        // Blocks re-entry while a request is in flight; the flag is set before launch and cleared
        // only after the request settles.
        if (isSaving) return
        val currentShop = shop ?: run {
            Uni.showFailToast("店铺信息异常，请返回重试")
            return
        }
        // A storeId that is not above zero, or a userId of zero or less, aborts before any request
        // is sent.
        val storeId = currentShop.storeId.takeIf { it > 0 }
        val userId = userService.runtimeUserId
        if (storeId == null || userId <= 0L) {
            Uni.showFailToast("店铺信息异常，请返回重试")
            return
        }
        var nextStartTime = startTime.normalizeTimeText(DEFAULT_START_TIME)
        var nextEndTime = endTime.normalizeTimeText(DEFAULT_END_TIME)
        // Keep the range ordered: an end before the start swaps the two.
        if (minutesByTime(nextEndTime) < minutesByTime(nextStartTime)) {
            val temp = nextStartTime
            nextStartTime = nextEndTime
            nextEndTime = temp
        }
        // Writes the normalized, ordered values back so the rows show exactly what is sent, e.g.
        // picking an end of 08:00 against a start of 09:00 displays 08:00 to 09:00.
        startTime = nextStartTime
        endTime = nextEndTime
        // Wire format is "HH:mm-HH:mm", the same shape parseBusinessTime reads back.
        val businessTime = "$nextStartTime-$nextEndTime"
        isSaving = true
        Uni.showLoading("请稍后")
        scope.launch {
            runCatching {
                httpManager.post<Map<String, Any?>>(
                    "stores/modify/businessTime",
                    mapOf(
                        "userId" to userId,
                        "storeId" to storeId,
                        "businessTime" to businessTime
                    )
                )
            }.onSuccess { res ->
                val code = res.responseCode()
                // A missing code and status both read as 0, so a response without either is
                // treated as a failure.
                if (code != 200) {
                    Uni.showFailToast(res.responseMsg("修改失败"))
                    return@onSuccess
                }
                // Only a 200 response updates the shop state and local cache; on a non-200 code or
                // an exception the edited times stay in the rows, but shop keeps its old
                // businessTime.
                shop = currentShop.copy(businessTime = businessTime)
                shopService.updateShopLocalCache(
                    storeId.toLong(),
                    ShopLocalPatch(businessTime = businessTime)
                )
                Uni.showSuccessToast("修改成功")
            }.onFailure { error ->
                logger.error("[MinishopBusinessTime] save error", error.message ?: "")
                Uni.showFailToast("网络异常，请稍后再试")
            }
            // Runs after either branch, re-enabling the rows and allowing the next save.
            Uni.hideLoading()
            isSaving = false
        }
    }

    // Opens the picker preset to the row's current time; if that text is malformed, the preset
    // falls back to that row's default.
    fun openTimePicker(type: BusinessTimePickType) {
        if (isSaving) return
        val current = if (type == BusinessTimePickType.START) startTime else endTime
        timePickerController.open(
            TimePickerOptions(
                mode = TimePickerMode.HOUR_MINUTE,
                value = current.normalizeTimeText(if (type == BusinessTimePickType.START) DEFAULT_START_TIME else DEFAULT_END_TIME),
                onConfirm = { result ->
                    // The picker label may use "-" between hour and minute.
                    val next = result.label.replace("-", ":").normalizeTimeText(current)
                    if (type == BusinessTimePickType.START) startTime = next else endTime = next
                    save()
                }
            )
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBgColor),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageBgColor)
        ) {
            NavBar(
                title = "营业时间",
                onBackClick = onBack
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(pageBgColor)
                    .verticalScroll(scrollState)
            ) {
                BusinessTimeRow(
                    label = "开始时间",
                    value = startTime,
                    enabled = !isSaving,
                    itemBg = blockBgColor,
                    pressedColor = pressedColor,
                    textColor = textColor,
                    onClick = { openTimePicker(BusinessTimePickType.START) }
                )
                // Half-dp divider between the two rows.
                Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(lineColor))
                BusinessTimeRow(
                    label = "结束时间",
                    value = endTime,
                    enabled = !isSaving,
                    itemBg = blockBgColor,
                    pressedColor = pressedColor,
                    textColor = textColor,
                    onClick = { openTimePicker(BusinessTimePickType.END) }
                )
                // Empty bottom space below the rows.
                Spacer(Modifier.height(120.dp))
            }
        }
        // Declared after the Column, so it draws on top of the page content.
        TimePicker(controller = timePickerController)
    }
}

/**
 * One tappable row with a label on the left and the value plus an icon on the right; it is
 * centered in a row 92% of the width.
 */
@Composable
private fun BusinessTimeRow(
    label: String,
    value: String,
    enabled: Boolean,
    itemBg: Color,
    pressedColor: Color,
    textColor: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(53.dp)
            .background(if (enabled) itemBg else pressedColor)
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(53.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = label,
                color = textColor,
                fontSize = displayService.getFontSize(15f).sp
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = value,
                    color = textColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    textAlign = TextAlign.End,
                    modifier = Modifier.padding(end = 10.dp)
                )
                Icon(symbol = "\uEAB5", iconSize = 14f, iconColor = textColor)
            }
        }
    }
}

/**
 * Needs exactly one "-": "08:30-17:00" gives ("08:30", "17:00"), while "" or "8-9-10" gives the
 * defaults; each half is normalized with its own default.
 */
private fun parseBusinessTime(value: String): Pair<String, String> {
    val parts = value.split("-")
    if (parts.size != 2) return DEFAULT_START_TIME to DEFAULT_END_TIME
    return parts[0].normalizeTimeText(DEFAULT_START_TIME) to parts[1].normalizeTimeText(DEFAULT_END_TIME)
}

/**
 * Reads the first two ":" parts, clamps them and zero-pads them, e.g. " 9:5 " gives "09:05",
 * "25:70" gives "23:59", "9:05:30" gives "09:05", and "9" or "ab:10" gives defaultValue.
 */
private fun String.normalizeTimeText(defaultValue: String): String {
    val segments = trim().split(":")
    if (segments.size < 2) return defaultValue
    val hour = segments[0].toIntOrNull()?.coerceIn(0, 23) ?: return defaultValue
    val minute = segments[1].toIntOrNull()?.coerceIn(0, 59) ?: return defaultValue
    return "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"
}

/**
 * Converts a time to minutes since midnight, e.g. "09:30" gives 570; unparseable text counts as
 * 00:00, which is 0.
 */
private fun minutesByTime(value: String): Int {
    val segments = value.normalizeTimeText("00:00").split(":")
    val hour = segments.getOrNull(0)?.toIntOrNull() ?: 0
    val minute = segments.getOrNull(1)?.toIntOrNull() ?: 0
    return hour * 60 + minute
}

// "code" wins; "status" is the fallback.
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

/**
 * A msg that is missing, null, of another type or blank all give defaultValue.
 */
private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    return this["msg"].asString(defaultValue).ifBlank { defaultValue }
}

/**
 * Loose Int reader for JSON-like values: numbers are truncated toward zero (200.9 gives 200),
 * trimmed numeric text is parsed, and true/false become 1/0; null, JSONObject.NULL and other types
 * give defaultValue.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Int -> this
        is Long -> toInt()
        is Double -> toInt()
        is Float -> toInt()
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Long version of asInt with the same rules, used for the storeId route param.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Long -> this
        is Int -> toLong()
        is Double -> toLong()
        is Float -> toLong()
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Only strings, numbers and booleans produce text; nested maps, lists and null give defaultValue.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}
