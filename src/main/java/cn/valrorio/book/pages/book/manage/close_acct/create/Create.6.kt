package cn.valrorio.book.pages.book.manage.close_acct.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun BottomAction(text: String, redColor: Color, lineColor: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = lineColor)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            contentAlignment = Alignment.Center,
        ) {
            Button(
                onClick = onClick,
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(42.dp),
                shape = RoundedCornerShape(21.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = redColor,
                ),
            ) {
                Text(
                    text = text,
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Not ready if bookId is not positive, or if "info" is present but not a record. A null or missing
 * "info" still gives a ready state with an empty form.
 */
private fun Map<String, Any?>.toCloseAcctInitialState(): CloseAcctInitialState {
    val bookId = readField("bookId").asLong()
    if (bookId <= 0L) {
        return CloseAcctInitialState(ready = false)
    }

    val infoValue = readField("info")
    val form = if (infoValue == null || infoValue == JSONObject.NULL) {
        CloseAcctInfoState()
    } else {
        infoValue.asRecord()?.toCloseAcctInfoState()
            ?: return CloseAcctInitialState(ready = false)
    }

    return CloseAcctInitialState(
        bookId = bookId,
        form = form,
        ready = true,
    )
}

private fun Map<String, Any?>.toCloseAcctInfoState(): CloseAcctInfoState = CloseAcctInfoState(
    id = readField("id").asText(),
    name = readField("name").asText(),
    stock = readField("stock").asDateRange(),
    sold = readField("sold").asDateRange(),
    daily = readField("daily").asDateRange(),
)

private fun Any?.asDateRange(): CloseDateRange {
    val record = asRecord() ?: return CloseDateRange()
    return CloseDateRange(
        sdate = record.readField("sdate").asText(),
        edate = record.readField("edate").asText(),
    )
}

private fun CloseAcctInfoState.toPayload(): Map<String, Any?> = mapOf(
    "id" to id,
    "name" to name,
    "stock" to stock.toPayload(),
    "sold" to sold.toPayload(),
    "daily" to daily.toPayload(),
)

private fun CloseDateRange.toPayload(): Map<String, Any?> = mapOf(
    "sdate" to sdate,
    "edate" to edate,
)

/**
 * Checks run in order and the first failure wins, so a blank name is reported before any date
 * problem. A range with only one end set fails even when another range is complete. At least one
 * range must have both ends set.
 */
private fun CloseAcctInfoState.validationMessage(): String {
    if (name.trim().isBlank()) {
        return "请填写标题"
    }

    val ranges = listOf(sold, stock, daily)
    if (ranges.any { it.isPartial() }) {
        return "请选择完整日期"
    }
    if (ranges.all { it.isEmpty() }) {
        return "请选择日期"
    }
    return ""
}

private fun CloseDateRange.isEmpty(): Boolean = sdate.isBlank() && edate.isBlank()

/**
 * True when exactly one end is blank; whitespace-only counts as blank.
 */
private fun CloseDateRange.isPartial(): Boolean =
    sdate.isBlank() && edate.isNotBlank() ||
        sdate.isNotBlank() && edate.isBlank()

// Tries the plain key first, then its "__" and "__ob_" prefixed variants.
private fun Map<String, Any?>.readField(name: String): Any? = get(name) ?: get("__$name") ?: get("__ob_$name")

/**
 * Map keys are turned into strings, so keys with the same string form collapse and the last entry
 * wins. A String counts as a record only if it parses as a JSON object; otherwise the result is
 * null.
 */
private fun Any?.asRecord(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> linkedMapOf<String, Any?>().also { output ->
        entries.forEach { (key, value) ->
            output["$key"] = value
        }
    }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().asSequence().forEach { key ->
        result[key] = opt(key).normalizeJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> = buildList {
    for (index in 0 until length()) {
        add(opt(index).normalizeJsonValue())
    }
}

/**
 * JSONObject.NULL becomes null and nested objects and arrays are converted recursively, so callers
 * see only maps, lists and plain values.
 */
private fun Any?.normalizeJsonValue(): Any? {
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    return when (this) {
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * A number or boolean becomes its text, e.g. 12 gives "12" and true gives "true". Maps, lists and
 * other types fall back to the default.
 */
private fun Any?.asText(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}
