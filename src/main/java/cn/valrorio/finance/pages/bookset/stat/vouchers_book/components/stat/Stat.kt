/*
 * Renders a rounded, image-backed strip that shows three figures for a voucher book: voucher
 * count, income and expense. The map-based Stat entry reads a loosely typed parameter map. Its
 * "data" entry may be a Map, a JSONObject or a JSON string, and toVoucherBookStatData turns it
 * into a VoucherBookStatData. The typed Stat overload then lays out three equal-width StatColumn
 * cells. The private extensions coerce untyped values, treat JSONObject.NULL as null, and fall
 * back to defaults for any type they do not handle.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.stat

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

import java.io.Serializable

import org.json.JSONObject

@Composable
fun Stat(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}) {
    // remember is keyed on params, so the conversion reruns only when an unequal params map
    // arrives. If "data" is missing or unparseable, asMap returns null and count, cost and sale
    // are read from params itself.
    val data = remember(params) { toVoucherBookStatData(params["data"].asMap(), params) }
    // asFloat accepts numbers, numeric strings (" 360 " gives 360f) and booleans (true gives 1f).
    // Anything else gives 375f.
    Stat(
        data = data,
        screenWidthVp = params["screenWidthVp"].asFloat(375f)
    )
}

@Composable
fun Stat(data: VoucherBookStatData, screenWidthVp: Float = 375f, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Box stacks the background image under the row of figures, and the clip rounds the
        // corners of both. The outer Row centers this box at 96% of its width.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .height(59.dp)
                .clip(RoundedCornerShape(7.5.dp)),
            contentAlignment = Alignment.Center
        ) {
            // FillBounds stretches the image to the full 59dp box without keeping its aspect
            // ratio.
            Image(
                painter = painterResource(R.drawable.appr_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(59.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Equal weights split the width into thirds. Through asStatText, a String value is
                // shown as given, and null or an unhandled type shows "0".
                StatColumn(
                    value = data.count.asStatText(),
                    label = "凭证数",
                    modifier = Modifier.weight(1f)
                )
                StatColumn(
                    value = data.sale.asStatText(),
                    label = "收入",
                    modifier = Modifier.weight(1f)
                )
                StatColumn(
                    value = data.cost.asStatText(),
                    label = "支出",
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

@Composable
private fun StatColumn(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The size and the line height come from the same call, so they match. With font padding
        // off, the two lines pack tightly inside the 59dp height. A long value is cut with an
        // ellipsis instead of wrapping.
        Text(
            text = value,
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            lineHeight = displayService.getFontSize(17f).sp,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
        Text(
            text = label,
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(10f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            lineHeight = displayService.getFontSize(10f).sp,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
    }
}

/**
 * fallback is used only when source is null. A missing key yields 0 through asStatValue.
 */
private fun toVoucherBookStatData(
    source: Map<String, Any?>?,
    fallback: Map<String, Any?> = emptyMap()
): VoucherBookStatData {
    val curData = source ?: fallback
    return VoucherBookStatData(
        count = curData["count"].asStatValue(),
        cost = curData["cost"].asStatValue(),
        sale = curData["sale"].asStatValue()
    )
}

/**
 * The cast does not check key types, so a Map with non-String keys passes through unchanged. A
 * string that is not a JSON object makes runCatching return null.
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> toMapValue(this)
        is String -> runCatching { toMapValue(JSONObject(this)) }.getOrNull()
        else -> null
    }
}

/**
 * linkedMapOf keeps the JSONObject's key order. Nested JSONObject or JSONArray values are kept as
 * they are; only the NULL sentinel is replaced.
 */
private fun toMapValue(json: JSONObject): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    json.keys().forEach { key ->
        map[key] = json.opt(key).normalizeJsonNull()
    }
    return map
}

private fun Any?.normalizeJsonNull(): Any? = if (this == JSONObject.NULL) null else this

/**
 * Number, String and Boolean are kept as they are, and every other value, null included, becomes
 * the Int 0.
 */
private fun Any?.asStatValue(): Serializable {
    return when (val curValue = normalizeJsonNull()) {
        is Number -> curValue
        is String -> curValue
        is Boolean -> curValue
        else -> 0
    }
}

/**
 * For example, 3 gives "3", 12.5 gives "12.5" and null gives "0". Large doubles use Kotlin's
 * toString form, such as "1.0E7".
 */
private fun Any?.asStatText(default: String = "0"): String {
    return when (val curValue = normalizeJsonNull()) {
        is String -> curValue
        is Number -> curValue.toString()
        is Boolean -> curValue.toString()
        else -> default
    }
}

private fun Any?.asFloat(default: Float = 0f): Float {
    return when (val curValue = normalizeJsonNull()) {
        is Number -> curValue.toFloat()
        is String -> curValue.trim().toFloatOrNull() ?: default
        is Boolean -> if (curValue) 1f else 0f
        else -> default
    }
}
