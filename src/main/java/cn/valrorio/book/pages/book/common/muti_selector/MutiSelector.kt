/*
 * Shows a full-screen multi-choice list built from route parameters and, on confirm, posts the
 * chosen labels as a sticky event, then navigates back. A LaunchedEffect keyed on params unwraps
 * the route map and coerces loosely typed values (maps, arrays, JSONObject/JSONArray or JSON text)
 * into a title, event name, selection limit, preselected labels and source items. From these it
 * builds the MutiSelectorItem list held in Compose state. Row taps go through toggleItem, which
 * replaces that list while keeping the NO_LIMIT row exclusive of the others and enforcing the
 * limit. The bottom button calls save.
 */
package cn.valrorio.book.pages.book.common.muti_selector

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

private const val DEFAULT_TITLE = "请选择"
private const val NO_LIMIT = "不限"
/**
 * Used whenever the route gives no max, or a max that does not coerce to a value above zero.
 */
private const val DEFAULT_MAX = 3

/**
 * This and the four aliases below take the same arguments and delegate unchanged to
 * BookCommonMutiSelectorMutiSelectorPage, so any behaviour change belongs there.
 */
@Composable
fun MutiSelectorPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonMutiSelectorMutiSelectorPage(
        params = params,
        modifier = modifier,
        onBack = onBack
    )
}

@Composable
fun MutiSelectorPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) = BookCommonMutiSelectorMutiSelectorPage(params, modifier, onBack)

@Composable
fun MutiSelector(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) = BookCommonMutiSelectorMutiSelectorPage(params, modifier, onBack)

@Composable
fun CommonMutiSelectorPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) = BookCommonMutiSelectorMutiSelectorPage(params, modifier, onBack)


@Composable
fun CommonMutiSelectorMutiSelectorPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) = BookCommonMutiSelectorMutiSelectorPage(params, modifier, onBack)

@Composable
fun BookCommonMutiSelectorMutiSelectorPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    // Held through rememberUpdatedState so the effect, the back bar and the save coroutine all
    // call the newest onBack even if the caller passes a new lambda between recompositions.
    val latestBack = rememberUpdatedState(onBack)
    val scope = rememberCoroutineScope()
    val bottomInset = with(LocalDensity.current) { WindowInsets.navigationBars.getBottom(this).toDp() }
    // The bottom bar overlays the list, so this height is reused both for the bar and for the
    // list's trailing spacer. With no navigation-bar inset it is 54 + 20 = 74dp; with a 24dp inset
    // it is 54 + 24 = 78dp.
    val bottomTotalHeight = 54.dp + (if (bottomInset > 0.dp) bottomInset else 20.dp)
    val buttonBottomPadding = if (bottomInset > 0.dp) bottomInset else 10.dp

    val title = remember { mutableStateOf(DEFAULT_TITLE) }
    val event = remember { mutableStateOf("") }
    val max = remember { mutableStateOf(DEFAULT_MAX) }
    val items = remember { mutableStateOf<List<MutiSelectorItem>>(emptyList()) }

    // Re-runs whenever params changes by equality and rebuilds items from scratch, which drops any
    // taps made before the change.
    LaunchedEffect(params) {
        val routeParams = unwrapMutiSelectorParams(params)
        // Because unwrapMutiSelectorParams falls back to params itself, this only fires for an
        // empty params map. It shows a toast, closes the page and leaves the state at its
        // defaults.
        if (routeParams.isEmpty() && params.isEmpty()) {
            Uni.showFailToast("参数错误")
            latestBack.value()
            return@LaunchedEffect
        }

        // An absent title gives DEFAULT_TITLE, but a present non-string title (for example the
        // number 5) passes the null check and becomes an empty string.
        title.value = routeParams["title"]?.asRouteString() ?: DEFAULT_TITLE
        event.value = routeParams["event"].asRouteString()
        max.value = routeParams["max"].asPositiveInt(DEFAULT_MAX)

        // Only string entries count as preselected, so a route item list of [1, "A"] preselects
        // just "A", even though a numeric source label 1 would be shown as "1".
        val selectedRawList = routeParams["item"].asStringListOnlyStrings()
        val hideNoLimit = routeParams["hideNoLimit"].asBoolean()
        val routeList = routeParams["list"].asSelectorSourceItems()
        val mappedItems = mutableListOf<MutiSelectorItem>()

        // The NO_LIMIT row is first in the list and starts selected only when nothing was
        // preselected.
        if (!hideNoLimit) {
            mappedItems += MutiSelectorItem(
                name = NO_LIMIT,
                selected = selectedRawList.isEmpty()
            )
        }

        routeList.forEach { selector ->
            mappedItems += MutiSelectorItem(
                name = selector.label,
                selected = selectedRawList.contains(selector.label),
                always = selector.always
            )
        }

        items.value = mappedItems
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            NavBar(
                title = title.value,
                onBackClick = latestBack.value
            )

            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0))
            ) {
                // The key joins the position and the name, so rows stay unique even when two
                // source items share a label.
                itemsIndexed(
                    items = items.value,
                    key = { index, item -> "$index-${item.name}" }
                ) { index, item ->
                    MutiSelectorRow(
                        item = item,
                        onClick = { toggleItem(items, max, index) }
                    )
                }

                item(key = "bottom-space") {
                    // 底部按钮高度单独补空，避免遮挡列表最后一项。
                    Box(modifier = Modifier.fillMaxWidth().height(bottomTotalHeight))
                }
            }
        }

        MutiSelectorBottomBar(
            onClick = { scope.launch { save(items, event, latestBack) } },
            height = bottomTotalHeight,
            bottomPadding = buttonBottomPadding,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

@Composable
internal fun MutiSelectorRow(
    item: MutiSelectorItem,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Takes the remaining width with a 60dp end gap before the check image, and cuts long
            // labels to one line with an ellipsis.
            Text(
                text = item.name,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, end = 60.dp),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The icon follows item.checked, not the selected flag that toggleItem and save use.
            Image(
                painter = painterResource(
                    if (item.checked) R.drawable.toggle_check else R.drawable.toggle_bg
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 30.dp)
                    .size(16.5.dp)
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

@Composable
private fun MutiSelectorBottomBar(
    onClick: () -> Unit,
    height: Dp,
    bottomPadding: Dp,
    modifier: Modifier = Modifier
) {
    // The fixed height leaves room for the button: 74dp minus the 0.5dp line, 6dp top and 10dp
    // bottom padding is 57.5dp. With an inset the same sum is 47.5dp, and both are at least the
    // 42dp button.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 6.dp, bottom = bottomPadding),
            contentAlignment = Alignment.TopCenter
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable(onClick = onClick),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "确定",
                    color = colorResource(R.color.color_save_text),
                    fontSize = getDisplayService().getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Works by index into the current list and writes a new list built with copy, so Compose sees a
 * changed state value. An index outside the list does nothing.
 */
internal fun toggleItem(
    itemsState: MutableState<List<MutiSelectorItem>>,
    maxState: MutableState<Int>,
    index: Int
) {
    val current = itemsState.value.getOrNull(index) ?: return
    if (!current.selected) {
        // Choosing NO_LIMIT clears every other row, for example [A✓, B✓, NO_LIMIT] becomes [A, B,
        // NO_LIMIT✓].
        if (current.name == NO_LIMIT) {
            itemsState.value = itemsState.value.mapIndexed { itemIndex, item ->
                if (itemIndex == index) item.copy(selected = true) else item.copy(selected = false)
            }
            return
        }

        // NO_LIMIT is excluded from the count. With max 3 and A, B, C selected, tapping D shows
        // the toast and changes nothing.
        val selectedCount = itemsState.value.count { it.selected && it.name != NO_LIMIT }
        if (maxState.value > 0 && selectedCount >= maxState.value) {
            Uni.showToast("最多选择${maxState.value}个")
            return
        }

        itemsState.value = itemsState.value.mapIndexed { itemIndex, item ->
            when {
                itemIndex == index -> item.copy(selected = true)
                // Choosing any real item deselects NO_LIMIT, so the two kinds are never selected
                // together through this path.
                item.name == NO_LIMIT -> item.copy(selected = false)
                else -> item
            }
        }
        return
    }

    // Tapping an already selected NO_LIMIT row leaves the list unchanged. Tapping a selected real
    // item clears only that item, even if none then remain selected.
    if (current.name != NO_LIMIT) {
        itemsState.value = itemsState.value.mapIndexed { itemIndex, item ->
            if (itemIndex == index) item.copy(selected = false) else item
        }
    }
}

internal fun save(
    itemsState: MutableState<List<MutiSelectorItem>>,
    event: MutableState<String>,
    onBack: State<() -> Unit>
) {
    // Items flagged always are reported even when not selected. Any item whose name equals
    // NO_LIMIT is left out, including a source item with that label.
    val selectedList = itemsState.value
        .filter { (it.selected || it.always) && it.name != NO_LIMIT }
        .map { it.name }

    // The sticky event carries the list of names; the page closes only after it is fired.
    EventUtil.fireSticky(event.value, selectedList)
    onBack.value()
}

// 路由参数可能直接传入，也可能包在 params / param / data 中。
private fun unwrapMutiSelectorParams(params: Map<String, Any?>): Map<String, Any?> {
    val directParams = params["params"].asMap()
    val nestedParams = params["param"].asMap()
    val nestedData = params["data"].asMap()

    if (hasMutiSelectorRouteKeys(params)) return params
    if (directParams != null && hasMutiSelectorRouteKeys(directParams)) return directParams
    if (nestedParams != null && hasMutiSelectorRouteKeys(nestedParams)) return nestedParams
    if (nestedData != null && hasMutiSelectorRouteKeys(nestedData)) return nestedData

    return params
}

/**
 * Presence of a key is enough, even when its value is null.
 */
private fun hasMutiSelectorRouteKeys(params: Map<String, Any?>): Boolean {
    return params.containsKey("title") ||
        params.containsKey("event") ||
        params.containsKey("max") ||
        params.containsKey("list") ||
        params.containsKey("item") ||
        params.containsKey("hideNoLimit")
}

/**
 * Accepts a list, an array, a JSONArray, a JSONObject, or a string that parses as either. For
 * example, the text [{"name":"B","always":1}] gives one source B with always set, while "A,B" or
 * malformed JSON gives an empty list.
 */
private fun Any?.asSelectorSourceItems(): List<SelectorSource> {
    val sources = when (this) {
        is List<*> -> map { it.toSelectorSource() }
        is Array<*> -> map { it.toSelectorSource() }
        is JSONArray -> (0 until length()).map { opt(it).toSelectorSource() }
        is JSONObject -> {
            val sourceMap = asMap() ?: emptyMap()
            // 对象形式时优先取其中的 list / items / data 数组
            val nested = sourceMap["list"] ?: sourceMap["items"] ?: sourceMap["data"]
            if (nested != null) nested.asSelectorSourceItems() else listOf(sourceMap.toSelectorSource())
        }
        is String -> {
            val text = trim()
            when {
                text.isBlank() -> emptyList()
                text.startsWith("[") -> runCatching { JSONArray(text).asSelectorSourceItems() }.getOrDefault(emptyList())
                text.startsWith("{") -> runCatching { JSONObject(text).asSelectorSourceItems() }.getOrDefault(emptyList())
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
    // Sources with a blank label are dropped here, after every input form has been converted.
    return sources.filter { it.label.isNotBlank() }
}

private fun Any?.toSelectorSource(): SelectorSource {
    val sourceMap = asMap()
    if (sourceMap != null) {
        // The label falls back from label to name to value, and finally to an empty string. A
        // label that is not a string, number or boolean also falls through to the next key.
        return SelectorSource(
            sourceMap["label"].asString(sourceMap["name"].asString(sourceMap["value"].asString())),
            sourceMap["always"].asBoolean()
        )
    }
    // A bare number or boolean becomes its text, such as 2 → "2". Other non-map values give an
    // empty label, which the caller then filters out.
    return SelectorSource(asString())
}

/**
 * Unlike asSelectorSourceItems, JSON text is read here only in array form; object text and
 * non-JSON text give an empty list.
 */
private fun Any?.asStringListOnlyStrings(): List<String> = when (this) {
    is List<*> -> filterIsInstance<String>()
    is Array<*> -> filterIsInstance<String>()
    is JSONArray -> (0 until length()).mapNotNull { opt(it) as? String }
    is String -> {
        val text = trim()
        when {
            text.isBlank() -> emptyList()
            text.startsWith("[") -> runCatching { JSONArray(text).asStringListOnlyStrings() }.getOrDefault(emptyList())
            else -> emptyList()
        }
    }
    else -> emptyList()
}

/**
 * Any result of zero or below is replaced by the default. For example, "5" → 5, "0" → 3, -2 → 3,
 * 2.9 → 2 (truncated), "2.5" → 3 (not an integer), true → 1.
 */
private fun Any?.asPositiveInt(defaultValue: Int): Int {
    val value = when {
        this == null || this == JSONObject.NULL -> defaultValue
        this is Number -> toInt()
        this is String -> toIntOrNull() ?: defaultValue
        this is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
    return if (value > 0) value else defaultValue
}

/**
 * Only strings, numbers and booleans produce text; null, JSONObject.NULL and any other type give
 * defaultValue.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this != null && this != JSONObject.NULL) {
        if (this is String) return this
        if (this is Number || this is Boolean) return toString()
    }
    return defaultValue
}

/**
 * Unlike asString, numbers and booleans are not converted here and give an empty string.
 */
private fun Any?.asRouteString(): String = this as? String ?: ""

/**
 * Numbers are truncated before the test, so 2 → true but 0.5 → false. Strings are trimmed and
 * lowercased, so " YES " → true, while an unrecognised word gives defaultValue.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes", "是" -> true
            "0", "false", "no", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

/**
 * Map keys are turned into text with toString. Text is parsed only if it starts with "{" once
 * trimmed, and text that fails to parse gives null rather than an error.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> keys().asSequence().associateWith { opt(it) }
    is String -> if (trim().startsWith("{")) runCatching { JSONObject(this).asMap() }.getOrNull() else null
    else -> null
}
