package cn.valrorio.finance.pages.bookset.stat.vouchers.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.finance.R

import java.text.NumberFormat
import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToLong

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun Item(
    map: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}, // 返回
    onClickItem: (VoucherItemData) -> Unit = {},
) {
    // Keyed on map, so parsing reruns only when a different map is passed. A map["item"] that is a
    // VoucherItemData, Map or JSONObject wins; if it is missing or of any other type, such as a
    // string, the outer map itself is read as the voucher fields.
    val data = remember(map) {
        val directItem = map["item"]
        return@remember asVoucherItemData(directItem) ?: toVoucherItemData(map)
    }
    // Numbers are taken as they are and strings are trimmed and parsed; a missing or unparseable
    // value falls back to 375.
    val screenWidthVp = asFloat(map["screenWidthVp"], 375f)
    Item(
        data = data,
        screenWidthVp = screenWidthVp,
        onClickItem = onClickItem,
    )
}

@Composable
fun Item(
    data: VoucherItemData,
    screenWidthVp: Float = 375f,
    modifier: Modifier = Modifier,
    onClickItem: (VoucherItemData) -> Unit = {},
) {
    // Shared with clickable so the press state can drive the background colour; with indication
    // set to null, that colour change is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val bgColor = colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF)
    // Marks this row as the one the user clicked, so only that row reacts to the next
    // show-selected-voucher event.
    var isItemPressed by remember { mutableStateOf(false) }
    var lastClickTime by remember { mutableLongStateOf(0L) }
    // The listener is registered once under DisposableEffect(Unit), so it reads these
    // updated-state holders instead of values captured at first composition.
    val latestIsItemPressed by rememberUpdatedState(isItemPressed)
    val latestData by rememberUpdatedState(data)
    // Shake the clicked item once the selected voucher is shown
    DisposableEffect(Unit) {
        // The returned id is passed to EventUtil.off in onDispose so exactly this listener is
        // removed when the row leaves composition.
        val eventId = EventUtil.on("show-selected-voucher") {
            if (latestIsItemPressed) {
                // nanoTime yields a fresh value on every selection, so the trigger changes even
                // when the same row is selected twice. Clearing the mark stops later events from
                // reacting until the row is clicked again.
                lastClickTime = System.nanoTime()
                isItemPressed = false
            }
        }
        onDispose {
            EventUtil.off("show-selected-voucher", eventId)
        }
    }
    
    // Active only while a timestamp is set; onShakeEnd puts it back to 0, which also turns active
    // off.
    ReturnShakeBox(
        trigger = lastClickTime,
        active = lastClickTime > 0L,
        onShakeEnd = { lastClickTime = 0L },
    ) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(bgColor)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                ) {
                    // The mark is set before onClickItem runs, so it is already in place when any
                    // later show-selected-voucher event arrives. latestData passes the current
                    // data rather than the value captured when the click lambda was built.
                    isItemPressed = true
                    onClickItem(latestData)
                },
        ) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 标题
                VoucherTitleRow(data = data)
                
                // 内容
                VoucherInfoRow(data = data)
            }
        }
    }
}

@Composable
private fun VoucherTitleRow(data: VoucherItemData) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = summaryText(data),
                modifier = Modifier.weight(1f, fill = false),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // linkId values such as 0, "0", "", "false" or null hide the link icon; any other
            // non-zero number or non-empty string, such as 12 or "abc", shows it.
            if (isVoucherTrue(data.linkId)) {
                Image(
                    painter = painterResource(id = R.drawable.link),
                    contentDescription = null, // 缺省
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .size(15.dp),
                )
            }
        }
        Icon(
            symbol = "\ueac3",
            iconSize = 14f,
            iconColor = colorResource(R.color.color_000000),
            modifier = Modifier.padding(end = 12.5.dp),
        )
    }
}

@Composable
private fun VoucherInfoRow(data: VoucherItemData) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The date is followed by a space, then type and num joined by an underscore; for
            // example, type "A" and num "3" end the line with "A_3".
            Text(
                text = "${data.date} ${data.type}_${data.num}",
                color = colorResource(R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            VoucherStatusIcons(data)
        }
        Text(
            text = "¥${totalMoneyText(data)}",
            modifier = Modifier.padding(end = 15.dp),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun VoucherStatusIcons(data: VoucherItemData) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each flag is checked on its own, so zero to three badges appear, always in the order
        // approved, waiting, checkout.
        if (isVoucherTrue(data.isAppr)) {
            StatusIcon(R.drawable.status_appr)
        }
        if (isVoucherTrue(data.waitAppr)) {
            StatusIcon(R.drawable.status_wait)
        }
        if (isVoucherTrue(data.checkout)) {
            StatusIcon(R.drawable.status_ck)
        }
    }
}

@Composable
private fun StatusIcon(iconRes: Int) {
    Image(
        painter = painterResource(id = iconRes),
        contentDescription = null, // 缺省
        modifier = Modifier
            .padding(start = 10.dp)
            .size(width = 30.dp, height = 15.dp),
    )
}

private fun summaryText(data: VoucherItemData): String {
    // Only the first journal's summary is shown; with no journals, the title is empty.
    return data.jours.firstOrNull()?.summary.orEmpty()
}

private fun totalMoneyText(data: VoucherItemData): String {
    // Amounts are summed as whole fen in a Long, so cent rounding happens per entry and does not
    // pile up across entries. For example, "1,234.5" becomes 1234.5 and then 123450. Zero, blank
    // and boolean jie values add 0, and a non-blank string that cannot be parsed also adds 0
    // through asDouble's default.
    val totalFen = data.jours.sumOf { journal ->
        if (!hasVoucherValue(journal.jie)) {
            0L
        } else {
            (asDouble(journal.jie, 0.0) * 100.0).roundToLong()
        }
    }
    return formatFen(totalFen)
}

/**
 * For example, -123405 gives sign "-", yuan 1234 and cent 5, so the result is "-1,234.05". 120000
 * becomes "1,200" with no decimals. Locale.US keeps comma grouping whatever the device locale is.
 */
private fun formatFen(fen: Long): String {
    val sign = if (fen < 0) "-" else ""
    val absFen = abs(fen)
    val yuan = absFen / 100L
    val cent = (absFen % 100L).toInt()
    val integer = NumberFormat.getIntegerInstance(Locale.US).format(yuan)
    return if (cent == 0) {
        "$sign$integer"
    } else {
        "$sign$integer.${cent.toString().padStart(2, '0')}"
    }
}

/**
 * Strings are trimmed, and only empty, "0" and "false" in any case count as false; "no" or "0.0"
 * count as true. Any non-zero number is true, and null or any other type is false.
 */
private fun isVoucherTrue(value: Any?): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toDouble() != 0.0
    is String -> value.trim().let { it.isNotEmpty() && it != "0" && !it.equals("false", ignoreCase = true) }
    else -> false
}

private fun hasVoucherValue(value: Any?): Boolean = when (value) {
    is Number -> value.toDouble() != 0.0
    is String -> value.trim().isNotEmpty()
    else -> false
}

/**
 * Commas are stripped first, so "1,200.50" parses to 1200.5. Text that still cannot be parsed
 * returns defaultValue.
 */
private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double = when (value) {
    is Number -> value.toDouble()
    is String -> value.trim().replace(",", "").toDoubleOrNull() ?: defaultValue
    is Boolean -> if (value) 1.0 else 0.0
    else -> defaultValue
}

private fun asFloat(value: Any?, defaultValue: Float = 0f): Float = when (value) {
    is Number -> value.toFloat()
    is String -> value.trim().toFloatOrNull() ?: defaultValue
    else -> defaultValue
}

/**
 * Numbers are truncated (12.9 becomes 12). Strings must be whole integers, so "12.0" returns
 * defaultValue.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: defaultValue
    else -> defaultValue
}

/**
 * Types other than strings, numbers and booleans, including maps and null, become defaultValue
 * instead of their toString.
 */
private fun asString(value: Any?, defaultValue: String = ""): String = when (value) {
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> defaultValue
}

/**
 * Primitives are kept raw so isVoucherTrue and hasVoucherValue can read them later. Null and any
 * other type become "", which both functions treat as false.
 */
private fun asVoucherValue(value: Any?): Any = when (value) {
    is Number, is String, is Boolean -> value
    else -> ""
}

/**
 * A Map is cast without checking its keys. A JSONObject is copied key by key into a new map using
 * opt.
 */
private fun asVoucherMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value as Map<String, Any?>
    is JSONObject -> {
        buildMap {
            value.keys().asSequence().forEach { key ->
                put(key, value.opt(key))
            }
        }
    }
    else -> null
}

/**
 * A JSONArray is copied element by element using opt; any other value, including null, yields an
 * empty list.
 */
private fun asVoucherList(value: Any?): List<Any?> = when (value) {
    is List<*> -> value
    is JSONArray -> List(value.length()) { index -> value.opt(index) }
    else -> emptyList()
}

/**
 * Existing VoucherJourData instances pass through unchanged. Maps and JSONObjects are converted,
 * and anything else returns null.
 */
private fun asVoucherJourData(value: Any?): VoucherJourData? = when (value) {
    is VoucherJourData -> value
    else -> asVoucherMap(value)?.let { map ->
        VoucherJourData(
            summary = asString(map["summary"]),
            jie = asVoucherValue(map["jie"]),
        )
    }
}

private fun asVoucherItemData(value: Any?): VoucherItemData? = when (value) {
    is VoucherItemData -> value
    else -> asVoucherMap(value)?.let(::toVoucherItemData)
}

/**
 * A null map is read as empty, giving id 0, blank strings, false flags and no journals.
 */
private fun toVoucherItemData(map: Map<String, Any?>?): VoucherItemData {
    val data = map ?: emptyMap()
    // A jours value that is not a List or JSONArray gives no journals, and entries that are not
    // journal data or maps are dropped by mapNotNull.
    return VoucherItemData(
        id = asLong(data["id"]),
        date = asString(data["date"]),
        type = asString(data["type"]),
        num = asString(data["num"]),
        linkId = asVoucherValue(data["linkId"]),
        isAppr = asVoucherValue(data["isAppr"]),
        waitAppr = asVoucherValue(data["waitAppr"]),
        checkout = asVoucherValue(data["checkout"]),
        jours = asVoucherList(data["jours"]).mapNotNull(::asVoucherJourData),
    )
}
