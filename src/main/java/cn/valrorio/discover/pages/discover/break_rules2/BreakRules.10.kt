package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R
import cn.valrorio.discover.services.BreakRulesResult
import cn.valrorio.discover.services.BreakRulesViolation
import org.json.JSONObject

@Composable
private fun BreakRulesResultRow(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(78.dp),
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp,
        )
        Text(
            text = value.ifBlank { "--" },
            modifier = Modifier.weight(1f),
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = 19.sp,
        )
    }
}

// Reads plate, VIN and engine number from the bill record, falling back to the driving licence record.
private fun Map<String, Any?>.toBreakRulesInitialForm(): BreakRulesInitialForm {
    // When there is no usable "bill" entry, the map itself is read as the bill record.
    val bill = asBreakRulesRecord(this["bill"]) ?: this
    // The licence record is nested inside the bill. A missing one becomes an empty map, so its
    // lookups give "".
    val drivingLicense = asBreakRulesRecord(bill["drivingLicense"]) ?: emptyMap()
    val plate = bill.firstBreakRulesText("licenseNumber", "licensePlate", "carNumber")
        .ifBlank { drivingLicense.firstBreakRulesText("plateNumber", "licenseNumber") }
    val vin = bill.firstBreakRulesText("carVIN", "vin", "frameNumber")
        .ifBlank { drivingLicense.firstBreakRulesText("vin", "carVIN") }
    val engine = bill.firstBreakRulesText("engineNumber", "motorCode", "engineno")
        .ifBlank { drivingLicense.firstBreakRulesText("engineNumber", "engineno") }
    return BreakRulesInitialForm(
        carNumber = plate,
        vin = vin,
        engineNumber = engine,
    )
}

private fun sampleBreakRulesResult(): BreakRulesResult {
    return BreakRulesResult(
        record_date = "2019-11-16 20:58:11",
        total_score = 1,
        total_fine = "6",
        city_code = "200",
        province_name = "沪",
        car_number = "A88888",
        list = listOf(
            BreakRulesViolation(
                date = "2019-09-30 21:57:29",
                province = "上海",
                big_point = "上海",
                address = "开心快乐路路口",
                break_statue = "驾驶机动车违反道路交通信号灯通行",
                fen = "200",
                money = "6",
                test_id = "3201217001492639",
                sun_code = "16252",
            )
        ),
    )
}

/**
 * Keys are tried in the given order and the first non-blank text wins. Gives "" when none match.
 */
private fun Map<String, Any?>.firstBreakRulesText(vararg keys: String): String {
    keys.forEach { key ->
        val value = asBreakRulesText(this[key])
        if (value.isNotBlank()) return value
    }
    return ""
}

// Accepts a map, a JSONObject or a JSON string; anything else yields null.
private fun asBreakRulesRecord(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to entry.value }
        is JSONObject -> {
            buildMap {
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    put(key, value.opt(key))
                }
            }
        }
        is String -> runCatching { asBreakRulesRecord(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

/**
 * Strings are trimmed, so whitespace-only values count as blank. Nested maps, lists and other
 * types give "".
 */
private fun asBreakRulesText(value: Any?): String {
    return when (value) {
        // JSONObject.NULL counts as absent, so a JSON null never becomes the text "null".
        null, JSONObject.NULL -> ""
        is String -> value.trim()
        is Number, is Boolean -> value.toString()
        else -> ""
    }
}
