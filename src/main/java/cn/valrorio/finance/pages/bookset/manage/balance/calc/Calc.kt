/*
 * Shows an opening-balance trial calculation screen built from a loosely typed parameter map.
 * toCalcData turns the params into three metrics, each holding two side values and a balance. The
 * JSON helpers accept nested values as Kotlin maps, org.json objects or JSON text, and convert
 * them into plain maps and lists first. Each metric becomes a CalcSection of CalcDataRow lines,
 * and a row turns red when isUnbalanced flags its balance. A fixed footer sits over the scrolling
 * list, and its confirm button calls the same onBack as the nav bar.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.calc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * Both parameters have defaults, so with an empty map every metric shows empty strings and no row
 * is flagged red.
 */
@Composable
fun BalanceCalcPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    // Keyed on params so JSON parsing runs again only when a different map arrives, not on every
    // recomposition.
    val data = remember(params) {
        params.toCalcData()
    }
    val safeAreaBottom = customKeyboardSafeAreaBottom()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "期初试算结果",
            onBackClick = onBack
        )

        // Weight 1f gives this box all the height left under the NavBar, so the scroll area and
        // the footer overlap inside the same bounds.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .background(colorResource(R.color.color_F0F0F0))
            ) {
                // Each section's third row passes the balance both as its shown value and as the
                // value checked for colouring, and it turns off the trailing divider.
                CalcSection(
                    title = "期初余额",
                    rows = listOf(
                        CalcRowItem("借", data.qcye.v1),
                        CalcRowItem("贷", data.qcye.v2),
                        CalcRowItem("差额", data.qcye.balance, data.qcye.balance, false)
                    )
                )
                CalcSection(
                    title = "累计发生",
                    rows = listOf(
                        CalcRowItem("借", data.ljfs.v1),
                        CalcRowItem("贷", data.ljfs.v2),
                        CalcRowItem("差额", data.ljfs.balance, data.ljfs.balance, false)
                    )
                )
                CalcSection(
                    title = "资产负债表期初",
                    rows = listOf(
                        CalcRowItem("资产", data.fzb.v1),
                        CalcRowItem("负债和所有者权益", data.fzb.v2),
                        CalcRowItem("差额", data.fzb.balance, data.fzb.balance, false)
                    )
                )
                // Leaves room so the last section isn't hidden behind the footer
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                )
            }

            // Declared after the scrolling column so it draws on top of it, pinned to the bottom
            // of the box.
            CalcFooter(
                safeAreaBottom = safeAreaBottom,
                onConfirm = onBack,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * Draws a 45dp bold title row, a hairline divider and the rows, then a 7.5dp grey strip that
 * separates it from the next section.
 */
@Composable
private fun CalcSection(
    title: String,
    rows: List<CalcRowItem>,
) {
    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                title,
                color = colorResource(R.color.color_454545),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp)
        ) {
            rows.forEach { row ->
                CalcDataRow(row)
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(7.5.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )
    }
}

/**
 * Label and value each take weight 1f, so they split the width evenly and are cut off with an
 * ellipsis rather than wrapped.
 */
@Composable
private fun CalcDataRow(item: CalcRowItem) {
    // One colour drives both texts, so a nonzero balance turns the whole row red, label included.
    val rowTextColor = if (item.balanceValue.isUnbalanced()) R.color.color_C40000 else R.color.color_000000

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(35.dp)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                item.label,
                color = colorResource(rowTextColor),
                fontSize = getDisplayService().getFontSize(14f).sp,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                item.value,
                color = colorResource(rowTextColor),
                fontSize = getDisplayService().getFontSize(14f).sp,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        if (item.showDivider) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC)
            )
        }
    }
}

@Composable
private fun CalcFooter(
    safeAreaBottom: Dp,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // If safeAreaBottom is 0, the padding is 10dp and the height is 74dp, leaving 58dp for the
    // 40dp button. If it is 34dp, the padding is 34dp and the height is 88dp, leaving 48dp.
    val bottomPadding = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    val footerHeight = 54.dp + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp

    // The same source is passed to clickable below, so its pressed state drives the background
    // swap. With indication null, that colour change is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(footerHeight)
                .padding(top = 6.dp, bottom = bottomPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(42.dp))
                    .background(
                        if (isPressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_C40000)
                    )
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onConfirm
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "确定",
                    color = colorResource(R.color.color_save_text),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// The metrics may be wrapped in a "data" object or sit directly in the params
private fun Map<String, Any?>.toCalcData(): CalcData {
    // If "data" is missing, is an unparsable string, or is of any type asMap rejects, the params
    // map itself is read. Example: {"qcye": {...}} is read as is, and {"data": "{\"qcye\":...}"}
    // is parsed first.
    val source = get("data").asMap() ?: this
    return CalcData(
        qcye = source["qcye"].asMap().toCalcMetric(),
        ljfs = source["ljfs"].asMap().toCalcMetric(),
        fzb = source["fzb"].asMap().toCalcMetric()
    )
}

/**
 * A missing or unparsable metric yields a CalcMetric whose three fields are all empty strings, not
 * an error.
 */
private fun Map<String, Any?>?.toCalcMetric(): CalcMetric {
    val data = this ?: emptyMap()
    return CalcMetric(
        v1 = data["v1"].asString(),
        v2 = data["v2"].asString(),
        balance = data["balance"].asString()
    )
}

// A non-empty balance that isn't exactly zero (including non-numeric text) counts as unbalanced
private fun String.isUnbalanced(): Boolean {
    // Empty text is treated as "no balance given", not as a mismatch.
    val text = trim()
    if (text.isEmpty()) {
        return false
    }
    // Examples: "0.00" parses to 0.0 and is balanced; "12.5" is unbalanced; "abc" gives null,
    // which differs from 0.0, so it is unbalanced.
    return text.toDoubleOrNull() != 0.0
}

/**
 * A linked map keeps keys in the order the JSONObject's iterator returns them. Each value is
 * converted recursively, so nested objects become maps too.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = opt(key).toJsonValue()
    }
    return result
}

/**
 * JSONArray offers only index access, so the loop walks 0 until length() and converts each element
 * the same way as object values.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) {
        result += opt(index).toJsonValue()
    }
    return result
}

/**
 * Maps the JSONObject.NULL sentinel to a real null and recurses into objects and arrays. Strings,
 * numbers and booleans pass through unchanged.
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Map keys are turned into strings with toString, and values are normalized with toJsonValue. A
 * string counts only if it parses as a JSON object: the JSONObject constructor throws on anything
 * else, runCatching catches that, and the result is null. Other types such as lists also return
 * null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value.toJsonValue() }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * A blank string falls back to defaultValue. Numbers and booleans use toString, so 12.5 gives
 * "12.5" and true gives "true". Maps, lists and other objects also return defaultValue.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> ifBlank { defaultValue }
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}
