package cn.valrorio.book.pages.book.shenpi.select_churu.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil

import coil.compose.AsyncImage

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Full-width row whose background turns color_F0F0F0 while pressed. It shakes its content once
 * when the event arrives after this row was clicked, and overlays a badge for one status value.
 */
@Composable
fun SelectChuruItem(
    item: SelectChuruItemData = SelectChuruItemData(),
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    onItemClick: () -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    // Set true by a click and cleared when a shake starts. Only while it is true does the event
    // raise clickCount.
    val showSelectable = remember { mutableStateOf(false) }
    val navigateFlag = remember { mutableStateOf(false) }
    // A shake is pending while clickCount differs from lastClickCount. onShakeStart copies
    // clickCount into lastClickCount to consume it.
    val clickCount = remember { mutableIntStateOf(0) }
    val lastClickCount = remember { mutableIntStateOf(0) }
    // True from onShakeStart to onShakeEnd. While true, events do not raise clickCount and
    // shouldAnimate stays false.
    val shakePressed = remember { mutableStateOf(false) }
    // The listener is registered once, so it reads these State holders to see the values of the
    // latest recomposition instead of the values captured at registration.
    val shouldShowSelected = rememberUpdatedState(showSelectable.value)
    val latestShakePressed = rememberUpdatedState(shakePressed.value)
    val interactionSource = remember { MutableInteractionSource() }
    val isPressedState = interactionSource.collectIsPressedAsState()
    val isPressed by isPressedState

    // Keyed on Unit, so the listener is registered once when the row enters composition. It is
    // removed by its id on dispose, so a row that left the screen cannot react to the event.
    DisposableEffect(Unit) {
        val subscriptionId = EventUtil.on("show-selected-shenpi") {
            // State changes run in the row's coroutine scope, which is cancelled when the row
            // leaves composition.
            scope.launch {
                // Shake the item that was opened last, unless it is being pressed
                if (shouldShowSelected.value && !latestShakePressed.value) {
                    clickCount.intValue = clickCount.intValue + 1
                }
            }
        }
        onDispose {
            EventUtil.off("show-selected-shenpi", subscriptionId)
        }
    }

    // Ignores further clicks until 200 ms after the last accepted one
    fun handleClick() {
        if (navigateFlag.value) return
        // The flag is set before onItemClick runs, so a click that arrives during the callback
        // already returns at the guard above.
        navigateFlag.value = true
        showSelectable.value = true
        onItemClick()

        scope.launch {
            delay(200)
            navigateFlag.value = false
        }
    }

    Box(
        contentAlignment = Alignment.TopCenter,
        modifier = modifier
            .fillMaxWidth()
            .background(
                colorResource(
                    if (isPressed) R.color.color_F0F0F0 else R.color.color_FFFFFF
                )
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    handleClick()
                }
            )
    ) {
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .fillMaxWidth(0.92f)
        ) {
            val clickTrigger = clickCount.intValue.toLong()
            // Example: a click sets showSelectable, and the event then moves clickCount from 0 to
            // 1 while lastClickCount is 0, so this is true. onShakeStart sets lastClickCount to 1
            // and clears showSelectable. A second event then leaves the count at 1 and this false
            // until the row is clicked again.
            val shouldAnimate =
                clickCount.intValue > 0 &&
                    lastClickCount.intValue != clickCount.intValue &&
                    !shakePressed.value
            ReturnShakeBox(
                trigger = clickTrigger,
                active = shouldAnimate,
                dedupeKey = "shenpi_select_churu_${item.type}_${item.createTime}_${item.bill.carSystem}",
                modifier = Modifier.fillMaxWidth(),
                onShakeStart = {
                    shakePressed.value = true
                    lastClickCount.intValue = clickCount.intValue
                    showSelectable.value = false
                },
                onShakeEnd = {
                    shakePressed.value = false
                }
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.5.dp, bottom = 12.5.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    SelectChuruItemHeader(item)
                    SelectChuruItemCarInfo(item, selected)

                    HorizontalDivider(
                        modifier = Modifier.padding(top = 12.5.dp),
                        thickness = 0.5.dp,
                        color = colorResource(R.color.color_DCDCDC)
                    )
                }
            }

            // The badge appears only when status equals this exact literal. recheck selects
            // approval2 instead of approval, and the offset places it inside the TopStart box over
            // the row content.
            if (item.status == "\u5f85\u5ba1\u6279") {
                Image(
                    painter = painterResource(
                        id = if (item.recheck) {
                            R.drawable.approval2
                        } else {
                            R.drawable.approval
                        }
                    ),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .offset(x = 146.0.dp, y = 35.0.dp)
                        .size(52.5.dp)
                )
            }
        }
    }
}

@Composable
private fun SelectChuruItemHeader(item: SelectChuruItemData) {
    // getFontSize results are used directly as sp values. Every Text here sets its line height to
    // that size plus 2 sp.
    val px15 = displayService.getFontSize(15f)
    val px12 = displayService.getFontSize(12f)
    val px13 = displayService.getFontSize(13f)

    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
    ) {
        SelectChuruPortrait(item.proposer.portrait)

        Column(
            modifier = Modifier
                .padding(start = 7.5.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = item.proposer.name,
                    color = colorResource(R.color.color_000000),
                    fontSize = px15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = (px15 + 2f).sp
                )
                // Wraps typeText in parentheses after a fixed prefix and colours it with
                // typeColor.
                Text(
                    text = "(\u7533\u8bf7${typeText(item)})",
                    color = typeColor(item),
                    fontSize = px12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = (px12 + 2f).sp,
                    modifier = Modifier.padding(start = 7.5.dp)
                )
            }

            Text(
                text = dateText(item),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = px13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                lineHeight = (px13 + 2f).sp
            )
        }
    }
}

@Composable
private fun SelectChuruItemCarInfo(
    item: SelectChuruItemData,
    selected: Boolean
) {
    val px14 = displayService.getFontSize(14f)
    val px12 = displayService.getFontSize(12f)

    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
    ) {
        // The thumbnail URL comes from imageUrl, which returns an empty string for a blank
        // firstImg so the local placeholder is shown.
        SelectChuruCarImage(imageUrl(item.bill))
        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .height(45.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.bill.carSystem,
                color = colorResource(R.color.color_8B8B8B),
                fontSize = px14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                lineHeight = (px14 + 2f).sp,
                modifier = Modifier.fillMaxWidth()
            )
            Text(
                text = itemContent(item),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = px12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                lineHeight = (px12 + 2f).sp,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // The toggle follows the selected parameter passed in, not this row's showSelectable
        // state.
        Image(
            painter = painterResource(
                id = if (selected) {
                    R.drawable.toggle_red
                } else {
                    R.drawable.toggle_gray
                }
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 10.dp)
                .size(17.5.dp)
        )
    }
}

@Composable
private fun SelectChuruPortrait(url: String) {
    // A blank URL shows the local portrait drawable without starting a load. While loading and on
    // error the same drawable is shown.
    if (url.isNotBlank()) {
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            placeholder = painterResource(id = R.drawable.portrait),
            error = painterResource(id = R.drawable.portrait),
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
        )
    } else {
        Image(
            painter = painterResource(id = R.drawable.portrait),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
        )
    }
}

@Composable
private fun SelectChuruCarImage(url: String) {
    if (url.isNotBlank()) {
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            placeholder = painterResource(id = R.drawable.empty),
            error = painterResource(id = R.drawable.empty),
            modifier = Modifier
                .padding(start = 41.5.dp)
                .size(width = 47.dp, height = 35.dp)
                .clip(RoundedCornerShape(3.dp))
        )
    } else {
        Image(
            painter = painterResource(id = R.drawable.empty),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .padding(start = 41.5.dp)
                .size(width = 47.dp, height = 35.dp)
                .clip(RoundedCornerShape(3.dp))
        )
    }
}

@Composable
private fun typeColor(item: SelectChuruItemData): Color {
    // type 1 selects color_0027A9 and every other value selects color_C40000. typeText tests type
    // 0 instead, so type 2 gets the second label in color_C40000.
    return colorResource(if (item.type == 1) R.color.color_0027A9 else R.color.color_C40000)
}

private fun typeText(item: SelectChuruItemData): String {
    // Only type 0 gets the first label. Any other value, including unknown ones, gets the second.
    return if (item.type == 0) "\u5165\u5e93" else "\u51fa\u5e93"
}

/**
 * Splits createTime on single spaces and inserts a weekday label between the first two parts.
 * Parts after the second are dropped. Fewer than two parts return the source unchanged. If the
 * date does not parse, the result is just date and time.
 */
private fun dateText(item: SelectChuruItemData): String {
    val source = item.createTime
    if (source.isBlank()) return ""

    val items = source.split(" ")
    if (items.size < 2) return source

    val date = items[0]
    val time = items[1]
    val week = dateWeek(date)
    if (week.isBlank()) return "$date $time"

    return "$date $week $time"
}

private fun itemContent(item: SelectChuruItemData): String {
    // Joins firstLicenceDate, vehicleMileage and carMotor with the same separator character and a
    // fixed suffix after the mileage. Empty fields leave empty slots rather than being skipped.
    return "${item.bill.firstLicenceDate}\u4e28${item.bill.vehicleMileage}\u4e07\u516c\u91cc\u4e28${item.bill.carMotor}"
}

private fun dateWeek(date: String): String {
    val weekArray = listOf(
        "\u5468\u65e5", "\u5468\u4e00", "\u5468\u4e8c", "\u5468\u4e09",
        "\u5468\u56db", "\u5468\u4e94", "\u5468\u516d"
    )
    // ISO_LOCAL_DATE needs a yyyy-MM-dd form. Any parse failure yields null, which returns an
    // empty label.
    val week = runCatching {
        LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE)
            .dayOfWeek
            .value
    }.getOrNull() ?: return ""
    // java.time numbers Monday 1 through Sunday 7, while the list starts at index 0. So 7 maps to
    // index 0, and 1 to 6 index directly.
    return weekArray[if (week == 7) 0 else week]
}

private fun imageUrl(item: ItemItemShenpiBill): String {
    // Trims firstImg. A blank value gives an empty string, and a non-blank one gets a fixed
    // processing query string appended.
    return item.firstImg
        .trim()
        .takeUnless { it.isBlank() }
        ?.plus("?x-oss-process=style/suoluetu")
        ?: ""
}

/**
 * Returns an existing SelectChuruItemData as the same instance. A Map, JSONObject or JSON object
 * string is read key by key, and any other value, including null, gives a default instance.
 * Missing keys fall back to each as* helper's default.
 */
fun Any?.toSelectChuruItemData(): SelectChuruItemData {
    if (this is SelectChuruItemData) return this

    val map = asMap(this) ?: return SelectChuruItemData()
    return SelectChuruItemData(
        proposer = toItemItemShenpiPerson(map["proposer"]),
        approver = toItemItemShenpiPerson(map["approver"]),
        bill = toItemItemShenpiBill(map["bill"]),
        type = asInt(map["type"]),
        status = asText(map["status"]),
        recheck = asBoolean(map["recheck"]),
        createTime = asText(map["createTime"]),
        handleTime = asText(map["handleTime"]),
        deleted = asBoolean(map["deleted"]),
        deleteInfo = toItemItemShenpiDeleteInfo(map["deleteInfo"])
    )
}

/**
 * Follows the same pattern as toSelectChuruItemData: pass an existing instance through, read a
 * map-like value, otherwise return defaults.
 */
private fun toItemItemShenpiPerson(value: Any?): ItemItemShenpiPerson {
    if (value is ItemItemShenpiPerson) return value

    val map = asMap(value) ?: return ItemItemShenpiPerson()
    return ItemItemShenpiPerson(
        userId = asLong(map["userId"]),
        name = asText(map["name"]),
        portrait = asText(map["portrait"])
    )
}

private fun toItemItemShenpiBill(value: Any?): ItemItemShenpiBill {
    if (value is ItemItemShenpiBill) return value

    val map = asMap(value) ?: return ItemItemShenpiBill()
    return ItemItemShenpiBill(
        firstImg = asText(map["firstImg"]),
        carSystem = asText(map["carSystem"]),
        firstLicenceDate = asText(map["firstLicenceDate"]),
        vehicleMileage = asText(map["vehicleMileage"]),
        carMotor = asText(map["carMotor"])
    )
}

private fun toItemItemShenpiDeleteInfo(value: Any?): ItemItemShenpiDeleteInfo {
    if (value is ItemItemShenpiDeleteInfo) return value

    val map = asMap(value) ?: return ItemItemShenpiDeleteInfo()
    return ItemItemShenpiDeleteInfo(
        name = asText(map["name"]),
        date = asText(map["date"])
    )
}

@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? {
    when (value) {
        is Map<*, *> -> return value as Map<String, Any?>
        is JSONObject -> return value.toMapValue()
        is String -> return runCatching { JSONObject(value).toMapValue() }.getOrNull()
    }
    return null
}

/**
 * Recursively converts nested objects and arrays into LinkedHashMap and List, so callers only see
 * Kotlin collections. Key order follows the iterator of keys().
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val currentValue = opt(key)
        map[key] = when (currentValue) {
            // JSONObject.NULL is mapped to Kotlin null, so the as* helpers treat an explicit JSON
            // null like a missing key.
            null, JSONObject.NULL -> null
            is JSONObject -> currentValue.toMapValue()
            is JSONArray -> currentValue.toListValue()
            else -> currentValue
        }
    }
    return map
}

/**
 * Mirrors toMapValue for arrays, converting each element by the same rules and keeping index
 * order.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(
                when (val currentValue = opt(index)) {
                    null, JSONObject.NULL -> null
                    is JSONObject -> currentValue.toMapValue()
                    is JSONArray -> currentValue.toListValue()
                    else -> currentValue
                }
            )
        }
    }
}

/**
 * Only null gives the default. Any other value uses its toString, so 12.5 becomes "12.5" and a
 * nested map becomes its map text.
 */
private fun asText(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null -> defaultValue
        is String -> value
        is Number -> value.toString()
        is Boolean -> if (value) "true" else "false"
        else -> value.toString()
    }
}

/**
 * Numbers are truncated, so 3.9 becomes 3. A String must be a whole number: "3.9" and "" give the
 * default.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Number.toInt keeps only the low 32 bits of a Long, so 4294967297 becomes 1. Booleans map to 1
 * and 0.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Numbers are truncated before the zero test, so 0.5 counts as false. Strings are trimmed and
 * lowercased first, so " TRUE " is true, while any other text such as "yes" gives the default.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> defaultValue
        }

        else -> defaultValue
    }
}
