/*
 * Builds a settings screen for three statistics categories (stock, sold and daily). For each, the
 * user can switch counting on or off, and for sold and daily they can also choose which date each
 * one counts by. Route params are parsed into an initial ComplexDateRange. That value is held as
 * local state and changed by row taps and by a LabelPicker that opens from the rows. Saving checks
 * that at least one category is on, fires the result as a plain map under the callback id if one
 * was given, and then calls onBack. The picker controller is created by the page and shared by the
 * rows, which open the picker, and the LabelPicker overlay, which shows it.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.ComplexDateRange
import cn.valrorio.book.services.ComplexDateRangeItem
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fallback used when the route gives no readable dateRange, and item by item when one entry is
 * missing or unreadable: stock starts off, sold and daily start on, and all three use type 0.
 */
internal val defaultDateRange = ComplexDateRange(
    stock = ComplexDateRangeItem(type = 0, calc = false),
    sold = ComplexDateRangeItem(type = 0, calc = true),
    daily = ComplexDateRangeItem(type = 0, calc = true),
)

/**
 * The position of each label is the type value it stands for (0 or 1), so reordering these lists
 * changes what a stored type means.
 */
private val soldTypeOptions = listOf("按销售日期计算", "按收车日期计算")
private val dailyTypeOptions = listOf("按收支日期计算", "按创建日期计算")

/**
 * Forwards params and onBack to CashbookStatisticsComplexDatePage; onNavigate is not passed on.
 */
@Composable
fun BookStatisticsStatisticsComponentsComplexComponentsDatePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookStatisticsComplexDatePage(params = params, onBack = onBack)
}

@Composable
fun CashbookStatisticsComplexDatePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    // The same controller goes to the component, which opens the picker, and to LabelPicker, which
    // draws it, so both must share this remembered instance.
    val controller = remember { LabelPickerController() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart,
    ) {
        CashbookStatisticsComplexDateComponent(params = params, labelPickerController = controller, onBack = onBack)
        // Placed after the component in the Box so the picker overlay is drawn on top of the page.
        LabelPicker(controller)
    }
}

@Composable
fun CashbookStatisticsComplexDateComponent(
    params: Map<String, Any?> = emptyMap(),
    labelPickerController: LabelPickerController = remember { LabelPickerController() },
    onBack: () -> Unit = {},
) {
    // Parsing reruns only when params changes; dateRange is keyed on the parsed range, so a new
    // route state drops any local edits.
    val routeState = remember(params) { params.toComplexDateRouteState() }
    val callbackId = routeState.callbackId
    var dateRange by remember(routeState.dateRange) { mutableStateOf(routeState.dateRange) }
    // Recomputed on every recomposition; it greys out the bottom button and blocks onSave while
    // all three categories are off.
    val noneSelected = !dateRange.stock.calc && !dateRange.sold.calc && !dateRange.daily.calc

    // Shared by the nav bar button and the bottom button. When callbackId is blank, the screen
    // still closes but reports nothing.
    fun onSave() {
        if (noneSelected) {
            Uni.showToast("请至少选择一个")
            return
        }
        if (callbackId.isNotBlank()) {
            EventUtil.fire(callbackId, dateRange.toEventMap())
        }
        onBack()
    }

    // Keyed on valid, so for bad params the fail toast and onBack run once rather than on every
    // recomposition.
    LaunchedEffect(routeState.valid) {
        if (!routeState.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
    ) {
        NavBar(
            title = "统计范围",
            onBackClick = onBack,
            rightButton = {
                Text(
                    text = "确定",
                    modifier = Modifier
                        .padding(end = 15.dp)
                        .clickable { onSave() },
                    fontSize = displayService.getFontSize(16f).sp,
                    color = colorResource(id = R.color.color_333333),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            },
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(id = R.color.color_F0F0F0)),
        ) {
            // The stock row shows a fixed grey label and has no picker; only its calc flag changes
            // here, and its type stays as parsed.
            ComplexDateRangeRow(
                name = "统计库存车辆",
                centerText = "按收车日期计算",
                centerTextColor = colorResource(id = R.color.color_C4C4C4),
                checked = dateRange.stock.calc,
                clickableCenter = false,
                onTapRow = { dateRange = dateRange.copy(stock = dateRange.stock.copy(calc = !dateRange.stock.calc)) },
                onTapCenter = {},
            )
            // Any type other than 0 shows the second label. Parsing from a map clamps type to
            // 0..1, but a ComplexDateRange passed in directly is only copied, so the guard keeps
            // the index in range.
            ComplexDateRangeRow(
                name = "统计已售车辆",
                centerText = soldTypeOptions[if (dateRange.sold.type == 0) 0 else 1],
                centerTextColor = colorResource(id = R.color.color_C40000),
                checked = dateRange.sold.calc,
                clickableCenter = true,
                onTapRow = { dateRange = dateRange.copy(sold = dateRange.sold.copy(calc = !dateRange.sold.calc)) },
                onTapCenter = {
                    openDateTypePicker(
                        controller = labelPickerController,
                        options = soldTypeOptions,
                        selectedType = dateRange.sold.type,
                        onSelected = { next -> dateRange = dateRange.copy(sold = dateRange.sold.copy(type = next)) },
                    )
                },
            )
            ComplexDateRangeRow(
                name = "统计日常记账",
                centerText = dailyTypeOptions[if (dateRange.daily.type == 0) 0 else 1],
                centerTextColor = colorResource(id = R.color.color_C40000),
                checked = dateRange.daily.calc,
                clickableCenter = true,
                onTapRow = { dateRange = dateRange.copy(daily = dateRange.daily.copy(calc = !dateRange.daily.calc)) },
                onTapCenter = {
                    openDateTypePicker(
                        controller = labelPickerController,
                        options = dailyTypeOptions,
                        selectedType = dateRange.daily.type,
                        onSelected = { next -> dateRange = dateRange.copy(daily = dateRange.daily.copy(type = next)) },
                    )
                },
            )
        }

        // disabled only changes the button colour; clicks still reach onSave, which shows the
        // toast instead of saving.
        ComplexDateBottomButton(disabled = noneSelected, onClick = ::onSave)
    }
}

/**
 * Draws a 45dp white row with the name on the left, a weighted center label with an arrow, and a
 * check image on the right; the divider is overlaid along the bottom edge of the Box.
 */
@Composable
private fun ComplexDateRangeRow(
    name: String,
    centerText: String,
    centerTextColor: Color,
    checked: Boolean,
    clickableCenter: Boolean,
    onTapRow: () -> Unit,
    onTapCenter: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable(onClick = onTapRow),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = name,
                color = colorResource(id = R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Weight 1 makes this area take all the width between the name and the check image; it
            // is clickable only when clickableCenter is true, otherwise taps fall through to the
            // row.
            Row(
                modifier = Modifier
                    .padding(start = 25.dp, end = 8.dp)
                    .weight(1f)
                    .then(if (clickableCenter) Modifier.clickable(onClick = onTapCenter) else Modifier),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spacer and the non-filling weighted text push the label against the arrow. A
                // long label first shrinks in 0.5sp steps from the 14 to the 10 scaled size, and
                // only then is clipped.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    modifier = Modifier.weight(1f, fill = false),
                    text = centerText,
                    color = centerTextColor,
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = displayService.getFontSize(10f).sp,
                        maxFontSize = displayService.getFontSize(14f).sp,
                        stepSize = 0.5.sp,
                    ),
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                )
                Image(
                    painter = painterResource(id = R.drawable.book_down),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .size(12.dp),
                    colorFilter = ColorFilter.tint(colorResource(id = R.color.color_A9A9A9)),
                )
            }
            Image(
                painter = painterResource(id = if (checked) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 15.dp)
                    .size(18.dp),
            )
        }
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC),
        )
    }
}

@Composable
private fun ComplexDateBottomButton(
    disabled: Boolean,
    onClick: () -> Unit,
) {
    // With a navigation bar inset of 24dp, for example, the bar is 54+24 = 78dp tall with 24dp of
    // bottom padding, which keeps the button above the system bar. With no inset, the height stays
    // 54dp and the bottom padding is 8dp.
    val safeBottom = WindowInsets.navigationBars
        .asPaddingValues()
        .calculateBottomPadding()
    val hasSystemInset = safeBottom > 0.dp
    val buttonHeight = if (hasSystemInset) safeBottom else 0.dp
    val contentBottom = if (hasSystemInset) safeBottom else 8.dp

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp + buttonHeight)
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(top = 6.dp, bottom = contentBottom),
        contentAlignment = Alignment.TopCenter,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.86f)
                .height(42.dp)
                .clip(RoundedCornerShape(42.dp))
                .background(
                    colorResource(
                        id = if (disabled) {
                            R.color.color_A9A9A9
                        } else {
                            R.color.color_C40000
                        },
                    ),
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "确定",
                fontSize = displayService.getFontSize(17f).sp,
                color = colorResource(id = R.color.color_save_text),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        HorizontalDivider(
            modifier = Modifier.align(Alignment.TopCenter),
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC),
        )
    }
}

/**
 * Opens the shared picker with one item per label. The preselection is clamped, so a type of 5
 * with two options becomes index 1.
 */
private fun openDateTypePicker(
    controller: LabelPickerController,
    options: List<String>,
    selectedType: Int,
    onSelected: (Int) -> Unit,
) {
    val safeSelected = selectedType.coerceIn(0, options.lastIndex)
    // On confirm, the first returned index is used and clamped to the options. If no index comes
    // back, the label is looked up instead, and an unknown label (indexOf -1) falls to 0.
    controller.open(
        LabelPickerOptions(
            data = options.map { PickerItem(value = it, label = it) },
            value = listOf(safeSelected),
            onConfirm = { result ->
                val next = result.index.firstOrNull()?.coerceIn(0, options.lastIndex)
                    ?: options.indexOf(result.label).coerceAtLeast(0)
                onSelected(next)
            },
        ),
    )
}

/**
 * The payload is taken from "param", or else "params", and may be a Map, a JSONObject or a JSON
 * string. When neither key is present, or the payload is unreadable but other keys exist, fields
 * are read from the top-level map itself.
 */
private fun Map<String, Any?>.toComplexDateRouteState(): ComplexDateRouteState {
    val payload = this["param"] ?: this["params"]
    val source = payload.asMap() ?: this
    // A payload that cannot be read as a map, with nothing else passed alongside, is rejected
    if (payload != null && payload.asMap() == null && this.size <= 1) {
        // For example, {"param": "not json"} lands here, while {"param": "not json", "event": "x"}
        // falls back to the top-level map.
        return ComplexDateRouteState(valid = false)
    }
    // "event" wins; "callbackId" is read only when event is absent or blank.
    val callbackId = source["event"].asString().ifBlank {
        source["callbackId"].asString()
    }
    val dateRange = source["dateRange"].toComplexDateRange(defaultDateRange)
    return ComplexDateRouteState(
        callbackId = callbackId,
        dateRange = dateRange,
    )
}

/**
 * An existing instance comes back as copies of itself and its three items, without clamping. A map
 * is read item by item with per-item defaults, and anything else returns defaultValue whole.
 */
private fun Any?.toComplexDateRange(defaultValue: ComplexDateRange): ComplexDateRange {
    if (this is ComplexDateRange) {
        return copy(
            stock = stock.copy(),
            sold = sold.copy(),
            daily = daily.copy(),
        )
    }
    val source = asMap() ?: return defaultValue
    return ComplexDateRange(
        stock = source["stock"].toComplexDateRangeItem(defaultValue.stock),
        sold = source["sold"].toComplexDateRangeItem(defaultValue.sold),
        daily = source["daily"].toComplexDateRangeItem(defaultValue.daily),
    )
}

/**
 * type is clamped after conversion, so "2" becomes 1 and -3 becomes 0; a missing type or calc
 * keeps the default item's value.
 */
private fun Any?.toComplexDateRangeItem(defaultValue: ComplexDateRangeItem): ComplexDateRangeItem {
    if (this is ComplexDateRangeItem) {
        return copy()
    }
    val source = asMap() ?: return defaultValue
    return ComplexDateRangeItem(
        type = source["type"].asInt(defaultValue.type).coerceIn(0, 1),
        calc = source["calc"].asBoolean(defaultValue.calc),
    )
}

/**
 * Uses the same stock, sold, daily, type and calc keys that the parsers read, so a fired result
 * can be passed back in as dateRange.
 */
private fun ComplexDateRange.toEventMap(): Map<String, Any> {
    return mapOf(
        "stock" to stock.toEventMap(),
        "sold" to sold.toEventMap(),
        "daily" to daily.toEventMap(),
    )
}

private fun ComplexDateRangeItem.toEventMap(): Map<String, Any> {
    return mapOf(
        "type" to type,
        "calc" to calc,
    )
}

/**
 * Any Map is cast unchecked with its keys taken to be strings. A JSONObject is converted deeply, a
 * String is parsed as a JSON object (null on a parse error), and other values give null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (this as Map<String, Any?>)
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun Any?.asString(default: String = ""): String {
    // null and JSONObject.NULL give the default; other non-strings are stringified, so 12 becomes
    // "12".
    return (this as? String) ?: if (this == null || this == JSONObject.NULL) default else toString()
}

/**
 * Numbers are truncated (2.9 gives 2) and booleans map to 1 or 0. Strings must be whole integers,
 * so "2.9" falls back to the default.
 */
private fun Any?.asInt(default: Int = 0): Int {
    if (this is Number) return toInt()
    if (this is Boolean) return if (this) 1 else 0
    return (this as? String)?.toIntOrNull() ?: default
}

/**
 * A number is truncated before the zero check, so 0.5 is false. Strings are trimmed and
 * lowercased, so " TRUE " is true, while "yes" gives the default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    if (this is Boolean) return this
    if (this is Number) return toInt() != 0
    if (this is String) {
        return when (this.trim().lowercase(Locale.ROOT)) {
            "1", "true" -> true
            "0", "false" -> false
            else -> default
        }
    }
    return default
}

/**
 * opt returns null for a missing key; each value is normalized, so nested objects and arrays
 * become Kotlin maps and lists.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    return keys().asSequence().associateWith { normalizeJsonValue(opt(it)) }
}

private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index -> normalizeJsonValue(opt(index)) }
}

/**
 * Turns JSONObject.NULL into Kotlin null so that later checks such as asMap and asInt see a plain
 * null, and recurses into nested objects and arrays.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        JSONObject.NULL, null -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}
