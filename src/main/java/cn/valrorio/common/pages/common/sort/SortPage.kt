/*
 * Shows a sort-option picker screen: a nav bar, a scrollable list of fixed option labels with the
 * current one highlighted, an optional button that opens another route, and blank space at the
 * end. Incoming params are first unwrapped from an optional nested map or JSON value, then reduced
 * to event, cur and setSort. Tapping an option posts its label through EventUtil under the given
 * event name, if there is one, and then calls onBack. The caller therefore receives the choice as
 * an event rather than as a return value.
 */
package cn.valrorio.common.pages.common.sort

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import org.json.JSONObject

@Composable
fun CommonSortPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit,
    onNavigate: (path: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The params are parsed again only when params is not equal to the previous key, so
    // recomposition does not repeat the unwrapping work.
    val normalizedParams = remember(params) { params.toCommonSortPageParams() }
    val pageBg = colorResource(R.color.color_F0F0F0)
    val itemBg = colorResource(R.color.color_FFFFFF)
    val borderColor = colorResource(R.color.color_DCDCDC)
    val normalTextColor = colorResource(R.color.color_454545)
    val activeColor = Color(0xFFC40000)

    Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
        NavBar(title = "排序", onBackClick = onBack)

        BoxWithConstraints(modifier = Modifier.fillMaxSize().background(pageBg)) {
            // The trailing spacer is a quarter of the available height. For example, a maxHeight
            // of 800.dp gives 200.dp, so the last rows or the button can scroll up away from the
            // bottom edge.
            val bottomSpace = maxHeight * SORT_LIST_BOTTOM_SPACE_RATIO

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                // Selection is exact string equality with cur. Because cur is trimmed, " 车龄最短 "
                // still matches, but a cur that is not in sortItems leaves every row unselected.
                sortItems.forEach { item ->
                    SortItemRow(
                        item = item,
                        selected = item == normalizedParams.cur,
                        itemBg = itemBg,
                        borderColor = borderColor,
                        normalTextColor = normalTextColor,
                        activeColor = activeColor,
                        onClick = {
                            if (normalizedParams.event.isNotBlank()) {
                                // The event is posted before onBack, so it has already been sent
                                // when the page closes. A blank event name skips posting, but the
                                // page still closes.
                                EventUtil.fireSticky(normalizedParams.event, item)
                            }
                            onBack()
                        },
                    )
                }

                // setSort defaults to false, so the button appears only when the params carry a
                // truthy setSort.
                if (normalizedParams.setSort) {
                    // Of the 79.dp height, 25.dp goes to top padding, which leaves 54.dp for the
                    // 48.dp button aligned to the top.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(79.dp)
                            .padding(top = 25.dp),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        // A 24.dp corner radius is half of the 48.dp height, so both ends are
                        // fully rounded. The background and the border use the same shape so they
                        // line up.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(0.92f)
                                .height(48.dp)
                                .background(itemBg, RoundedCornerShape(24.dp))
                                .border(1.dp, activeColor, RoundedCornerShape(24.dp))
                                .clickable { onNavigate("pages/shop/car/sort/sort", emptyMap()) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "设置客户查看排序",
                                color = activeColor,
                                fontSize = displayService.getFontSize(15f).sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(bottomSpace))
            }
        }
    }
}

/**
 * One option row is a 48.dp label line followed by a 0.5.dp divider. The whole column, divider
 * included, handles the click.
 */
@Composable
private fun SortItemRow(
    item: String,
    selected: Boolean,
    itemBg: Color,
    borderColor: Color,
    normalTextColor: Color,
    activeColor: Color,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(itemBg)
            .clickable(onClick = onClick),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) makes the label take all the free width, which pushes the check image to
            // the right end.
            Text(
                text = item,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 25.dp),
                color = if (selected) activeColor else normalTextColor,
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )

            if (selected) {
                Image(
                    painter = painterResource(R.drawable.check),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 50.dp)
                        .size(20.dp),
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(borderColor),
        )
    }
}

/**
 * Any key that is missing, or holds an unsupported type, falls back to "" for the text fields and
 * false for setSort.
 */
private fun Map<String, Any?>.toCommonSortPageParams(): CommonSortPageParams {
    val root = unwrapCommonSortPageParams()
    return CommonSortPageParams(
        event = root["event"].asText(),
        cur = root["cur"].asText(),
        setSort = root["setSort"].asBooleanValue(false),
    )
}

// Page params may arrive wrapped under "params", "param" or "data".
private fun Map<String, Any?>.unwrapCommonSortPageParams(): Map<String, Any?> {
    // A map counts as params if it merely contains one of the three keys, even when the value is
    // null.
    if (this.isCommonSortPageParams()) return this

    // The keys are tried in the order params, param, data. A value that cannot be converted, such
    // as an unparseable string, yields null, so the next key is tried.
    val directNested = this["params"].asParamMap()
        ?: this["param"].asParamMap()
        ?: this["data"].asParamMap()

    directNested?.takeIf { it.isCommonSortPageParams() }?.let { return it }
    // A nested map is preferred even when it lacks the expected keys. For {"data": {"x": 1}} the
    // result is {"x": 1}, so every field takes its default.
    return directNested ?: this
}

private fun Map<String, Any?>.isCommonSortPageParams(): Boolean {
    return containsKey("event") || containsKey("cur") || containsKey("setSort")
}

/**
 * Map keys are turned into strings with toString, so a null key becomes "null". A string is parsed
 * as a JSON object, and a parse failure gives null.
 */
private fun Any?.asParamMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * opt stores values as the JSONObject holds them. Nested objects stay as JSONObject, and a JSON
 * null stays JSONObject.NULL, which asText and asBooleanValue then treat as their defaults.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = opt(key)
    }
    return map
}

/**
 * Strings are trimmed, and a blank result falls back to defaultValue. Numbers and booleans are
 * converted with toString, so 3 becomes "3" and true becomes "true".
 */
private fun Any?.asText(defaultValue: String = ""): String {
    return when (this) {
        is String -> trim().ifBlank { defaultValue }
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * A Number is truncated with toInt, so 1.9 counts as true while 2 and 0.5 count as false. Any
 * string other than "1" or "true", ignoring case and surrounding spaces, gives false rather than
 * defaultValue.
 */
private fun Any?.asBooleanValue(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() == 1
        is String -> {
            val value = trim().lowercase()
            value == "1" || value == "true"
        }
        else -> defaultValue
    }
}

private const val SORT_LIST_BOTTOM_SPACE_RATIO = 0.25f

/**
 * Each label serves three roles: it is the displayed text, the value compared with cur, and the
 * payload posted as the event.
 */
private val sortItems = listOf(
    "最新上架",
    "上架日期倒序",
    "标价从低到高",
    "标价从高到低",
    "车龄最短",
    "车龄最长",
    "里程最少",
    "里程最多",
)
