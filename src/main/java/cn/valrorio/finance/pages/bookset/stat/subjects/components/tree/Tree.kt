/*
 * Renders a hierarchy of subjects as a flat, white column of tappable leaf rows, indented by
 * depth, and turns a tap into a navigation request for the property-detail route. The map-based
 * SubjectsTree parses loosely typed params into SubjectsTreeNode values using the private as*
 * converters, which accept Kotlin collections, org.json objects or JSON text. It then hands off to
 * the typed overload, which wraps onNavigate. SubjectsTreeContent recurses through children, and
 * only nodes without children produce a visible row. PressableBox gives press feedback by swapping
 * the background colour.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components.tree

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

/**
 * Route passed to onNavigate for every leaf tap, together with the map built by toRouteMap.
 */
private const val ROUTE_PROPERTY_DETAIL = "pages/bookset/stat/subjects/components/propertydetail"

@Composable
fun SubjectsTree(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Recomputed only when params changes. Entries that cannot be read as a map, such as invalid
    // JSON text, are dropped by mapNotNull instead of failing.
    val menuList = remember(params) {
        params["menuList"].asList().mapNotNull { item ->
            val menuMap = item.asMap() ?: return@mapNotNull null
            menuMap.toSubjectsTreeNode()
        }
    }
    val level = remember(params) { params["level"].asInt(1).coerceAtLeast(1) }
    val sdate = remember(params) { params["sdate"].asString() }
    val edate = remember(params) { params["edate"].asString() }
    // Falls back to 375 when the value is missing or not numeric.
    val screenWidthVp = remember(params) { params["screenWidthVp"].asFloat(375f) }

    SubjectsTree(
        menuList = menuList,
        level = level,
        sdate = sdate,
        edate = edate,
        screenWidthVp = screenWidthVp,
        onNavigate = onNavigate,
    )
}

@Composable
fun SubjectsTree(
    menuList: List<SubjectsTreeNode>,
    modifier: Modifier = Modifier,
    level: Int = 1,
    sdate: String = "",
    edate: String = "",
    screenWidthVp: Float = 375f,
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Level is coerced again because this overload can be called directly. The tap callback
    // attaches this overload's sdate and edate to the tapped node's route map.
    SubjectsTreeContent(
        menuList = menuList,
        level = level.coerceAtLeast(1),
        sdate = sdate,
        edate = edate,
        modifier = modifier,
        onItemTap = { item ->
            onNavigate(ROUTE_PROPERTY_DETAIL, item.toRouteMap(sdate, edate))
        },
    )
}

/**
 * Emits one row per leaf. A parent contributes no row of its own: its children appear in its place
 * at level + 1. A top-level leaf therefore gets indent 0, and the leaves of a top-level parent get
 * 22.5dp.
 */
@Composable
private fun SubjectsTreeContent(
    menuList: List<SubjectsTreeNode>,
    level: Int,
    sdate: String,
    edate: String,
    modifier: Modifier = Modifier,
    onItemTap: (SubjectsTreeNode) -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        menuList.forEach { item ->
            Column(modifier = Modifier.fillMaxWidth()) {
                // Parent nodes show only their children, one level deeper.
                if (item.children.isNotEmpty()) {
                    // The same onItemTap is passed down, so a tap at any depth reaches the single
                    // navigate call.
                    SubjectsTreeContent(
                        menuList = item.children,
                        level = level + 1,
                        sdate = sdate,
                        edate = edate,
                        modifier = Modifier,
                        onItemTap = onItemTap,
                    )
                } else {
                    SubjectsTreeRow(
                        item = item,
                        level = level,
                        onClick = { onItemTap(item) },
                    )
                }
            }
        }
    }
}

@Composable
private fun SubjectsTreeRow(
    item: SubjectsTreeNode,
    level: Int,
    onClick: () -> Unit,
) {
    // The explicit pressed colour means PressableBox's fallback colour is not used here.
    PressableBox(
        modifier = Modifier.fillMaxWidth(),
        normalBackground = colorResource(R.color.color_FFFFFF),
        pressedBackground = colorResource(R.color.color_pressed),
        onClick = onClick,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // A divider is drawn above every leaf row, including the first, so rows are separated
            // without tracking position.
            HorizontalDivider(
                modifier = Modifier,
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
            )
            // A height of 37.5dp minus 7.5dp of padding above and below leaves 22.5dp for the text
            // and icon.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(37.5.dp)
                    .padding(start = 15.dp, top = 7.5.dp, end = 15.dp, bottom = 7.5.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the texts all the width the spacer and icon leave free, so long
                // labels are cut off before the icon.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = treeIndent(level).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The code text has no weight, so it keeps its natural width. Only the label
                    // that follows it shrinks and ends with an ellipsis.
                    Text(
                        text = item.code,
                        modifier = Modifier.padding(end = 7.5.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                    Text(
                        text = item.label,
                        modifier = Modifier.weight(1f),
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                // Fixed trailing glyph, 13 in size, shown on every leaf row.
                Icon(
                    symbol = "\ueac3",
                    iconSize = 13f,
                    iconColor = colorResource(R.color.color_A9A9A9),
                )
            }
        }
    }
}

/**
 * Wraps content in a clickable Box whose background switches to the pressed colour while a press
 * is active. When pressedBackground is null, color_pressed is used.
 */
@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // Remembered so that the same source persists across recompositions, and shared with clickable
    // so that its presses drive the pressed state.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val actualPressedBackground = pressedBackground ?: colorResource(R.color.color_pressed)
    // With indication = null the default press effect is turned off, so the background swap is the
    // only visual feedback.
    Box(
        modifier = modifier
            .background(if (pressed) actualPressedBackground else normalBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        content = content,
    )
}

/**
 * Each level past the first adds 22.5dp: level 1 gives 0, level 2 gives 22.5 and level 3 gives 45.
 * Levels below 1 count as 1.
 */
private fun treeIndent(level: Int): Float {
    return (45f * (level.coerceAtLeast(1) - 1)) / 2f
}

/**
 * Builds nodes recursively. The label falls back to "name" when "label" is missing or blank, and
 * becomes empty when both are. Children that are not maps are skipped.
 */
private fun Map<String, Any?>.toSubjectsTreeNode(): SubjectsTreeNode = SubjectsTreeNode(
    id = this["id"].asNodeValue(),
    code = this["code"].asString(),
    label = this["label"].asString(this["name"].asString()),
    children = this["children"].asList().mapNotNull { child ->
        child.asMap()?.toSubjectsTreeNode()
    },
)

/**
 * Converts nested JSON objects and arrays into Kotlin maps and lists through toJsonValue, in the
 * order the keys are iterated.
 */
private fun org.json.JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key -> opt(key).toJsonValue() }

private fun org.json.JSONArray.toListValue(): List<Any?> =
    (0 until length()).map { index -> opt(index).toJsonValue() }

/**
 * Maps the JSONObject.NULL sentinel to null and recurses into nested JSON containers. Any other
 * value is returned unchanged.
 */
private fun Any?.toJsonValue(): Any? = when (this) {
    null, org.json.JSONObject.NULL -> null
    is org.json.JSONObject -> toMap()
    is org.json.JSONArray -> toListValue()
    else -> this
}

/**
 * Map keys are turned into strings with toString. A String is parsed as a JSON object, and invalid
 * JSON yields null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value.toJsonValue() }
    is org.json.JSONObject -> toMap()
    is String -> runCatching { org.json.JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * Anything that cannot be read as a list, including text that is not a JSON array, yields an empty
 * list rather than null.
 */
private fun Any?.asList(): List<Any?> = when (this) {
    is Collection<*> -> map { it.toJsonValue() }
    is Array<*> -> map { it.toJsonValue() }
    is org.json.JSONArray -> toListValue()
    is String -> runCatching { org.json.JSONArray(this).toListValue() }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * Blank strings, nulls and unsupported types yield defaultValue. Numbers and booleans use their
 * toString form, so 12 becomes "12".
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, org.json.JSONObject.NULL -> defaultValue
    is String -> ifBlank { defaultValue }
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Booleans map to 1 or 0. Numeric text that is not an integer is truncated, so "3.9" becomes 3.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

/**
 * Text that does not parse as a float yields defaultValue. Booleans map to 1f or 0f.
 */
private fun Any?.asFloat(defaultValue: Float = 0f): Float = when (this) {
    is Number -> toFloat()
    is String -> toFloatOrNull() ?: defaultValue
    is Boolean -> if (this) 1f else 0f
    else -> defaultValue
}

/**
 * Only numbers, strings and booleans are kept as ids. Null, JSON null and any other type become an
 * empty string.
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.asNodeValue(): java.io.Serializable = when (this) {
    null, org.json.JSONObject.NULL -> ""
    is Number, is String, is Boolean -> this
    else -> ""
}
