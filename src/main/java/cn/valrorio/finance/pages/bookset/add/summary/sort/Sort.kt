/*
 * Shows a list of items taken from route params, lets the user move each one up or down, and
 * announces every move as an event. readSortItems turns the params (maps, JSON objects, JSON text,
 * lists or arrays) into SortItem records. SummarySortPage keeps those records as state. The up and
 * down buttons in SortRow call moveItem, which moves the item, renumbers every index, replaces the
 * state and fires "sort-item" through EventUtil. Nothing is saved here, so the new order exists
 * outside this screen only through whoever handles that event.
 */
package cn.valrorio.finance.pages.bookset.add.summary.sort

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.finance.R

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun SummarySortPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // The state is keyed on params, so a new params map rebuilds it, and the LaunchedEffect below
    // reloads it as well; both paths produce the same list.
    var sortList by remember(params) { mutableStateOf(readSortItems(params)) }

    LaunchedEffect(params) {
        sortList = readSortItems(params)
    }

    // The payload holds "list" (every item with its index rewritten to its position), "data" (the
    // item at changedIndex) and "frontData" (the item just before it). frontData is left out when
    // the item now sits first. An index out of range sends no event, and moveItem passes its new
    // list in directly.
    fun emitSortChange(changedIndex: Int, list: List<SortItem> = sortList) {
        if (changedIndex !in list.indices) return
        EventUtil.fire("sort-item", buildMap {
            put("list", list.mapIndexed { index, item -> item.copy(index = index).toRouteMap() })
            put("data", list[changedIndex].toEmitData())
            if (changedIndex > 0) put("frontData", list[changedIndex - 1].toEmitData())
        })
    }

    // Removing and reinserting moves one item. For example, with [A,B,C], moveItem(2,1) removes C
    // to leave [A,B], then inserts C at position 1 to give [A,C,B]. The indices are then
    // renumbered 0..2, and the event carries C as data and A as frontData. Equal or out-of-range
    // positions change nothing and send no event.
    fun moveItem(from: Int, to: Int) {
        if (from !in sortList.indices || to !in sortList.indices) return
        if (from == to) return
        val list = sortList.toMutableList()
            .apply {
                add(to, removeAt(from))
            }
            .mapIndexed { index, item -> item.copy(index = index) }
        sortList = list
        emitSortChange(to, list)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "\u6392\u5e8f",
            onBackClick = onBack
        )
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            itemsIndexed(
                sortList,
                key = { index, item -> "${item.id}-${item.name}-$index" }
            ) { index, item ->
                SortRow(
                    item = item,
                    index = index,
                    total = sortList.size,
                    onMoveUp = { moveItem(index, index - 1) },
                    onMoveDown = { moveItem(index, index + 1) }
                )
            }
        }
    }
}

@Composable
private fun SortRow(
    item: SortItem,
    index: Int,
    total: Int,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit
) {
    // Up is enabled only when index > 0 and down only when index < total - 1, so a list with one
    // item has both buttons disabled.
    val bg = colorResource(R.color.color_FFFFFF)
    val textColor = colorResource(R.color.color_333333)
    val secondaryColor = colorResource(R.color.color_DCDCDC)
    val disabledColor = colorResource(R.color.color_A9A9A9)
    Column(modifier = Modifier.fillMaxWidth().background(bg)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon("\uea54", iconSize = 17f, iconColor = disabledColor)
                Text(
                    text = item.name,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 12.dp, end = 10.dp),
                    color = textColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Row(
                modifier = Modifier.width(72.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                MoveButton(symbol = "\ueab6", enabled = index > 0, disabledColor = disabledColor, onClick = onMoveUp)
                MoveButton(symbol = "\ueab5", enabled = index < total - 1, disabledColor = disabledColor, onClick = onMoveDown)
            }
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = secondaryColor
        )
    }
}

@Composable
private fun MoveButton(
    symbol: String,
    enabled: Boolean,
    disabledColor: Color,
    onClick: () -> Unit
) {
    // The pressed state comes from this button's own interaction source, with no ripple. The
    // highlight appears only while the button is both pressed and enabled, and a disabled
    // clickable ignores taps.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val buttonModifier = Modifier.width(34.dp).height(36.dp)
    Box(
        modifier = buttonModifier
            .background(if (pressed && enabled) colorResource(R.color.color_pressed) else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(symbol, iconSize = 16f, iconColor = if (enabled) colorResource(R.color.color_333333) else disabledColor)
    }
}

/**
 * Each record becomes a SortItem whose index is its position. A missing or unparseable id becomes
 * 0, and a blank name or iconPath becomes an empty string. Entries that are not maps are dropped,
 * so the indices count only the records that were kept.
 */
private fun readSortItems(params: Map<String, Any?>): List<SortItem> {
    val itemsValue = params["items"]
    val itemRecords = itemsValue.asRecordList()
    // Falls back to "list" when "items" holds no records
    val records = if (itemRecords.isNotEmpty()) itemRecords else params["list"].asRecordList()
    return records.mapIndexed { index, record ->
        SortItem(
            record["id"].asLong(),
            record["name"].asString(),
            record["iconPath"].asString(),
            index
        )
    }
}

/**
 * The index is left out here, while toRouteMap below includes it, because "list" entries need
 * their positions and the single-item entries do not.
 */
private fun SortItem.toEmitData(): Map<String, Any> = buildMap {
    put("id", id)
    put("name", name)
    put("iconPath", iconPath)
}

private fun SortItem.toRouteMap(): Map<String, Any> = buildMap {
    put("id", id)
    put("name", name)
    put("iconPath", iconPath)
    put("index", index)
}

/**
 * The LinkedHashMap keeps keys in the order the JSON object yields them, and each value goes
 * through toJsonValue, so nested objects and arrays become Kotlin maps and lists.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = opt(key).toJsonValue()
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> = buildList {
    for (i in 0 until length()) {
        add(opt(i).toJsonValue())
    }
}

/**
 * JSONObject.NULL becomes plain null, so the converters below see one kind of missing value.
 */
private fun Any?.toJsonValue(): Any? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Map keys are stringified with toString, so a null key becomes "null". A string is parsed as a
 * JSON object, and text that fails to parse gives null, which asRecordList then drops.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * A string is parsed as a JSON array. Invalid text, or any type not listed here, gives an empty
 * list, so readSortItems moves on to its fallback key or returns nothing.
 */
private fun Any?.asListValue(): List<Any?> = when (this) {
    is List<*> -> this
    is Array<*> -> toList()
    is JSONArray -> toListValue()
    is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
    else -> emptyList()
}

private fun Any?.asRecordList(): List<Map<String, Any?>> = asListValue().mapNotNull { it.asMap() }

/**
 * Numbers and booleans are turned into text, so 12 becomes "12" and true becomes "true". Blank
 * strings and any other type give defaultValue.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> if (isNotBlank()) this else defaultValue
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * The string "12.7" fails toLongOrNull, parses as the double 12.7 and truncates to 12. The Double
 * 3.9 becomes 3 and true becomes 1. JSONObject.NULL, null and maps give defaultValue.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}
