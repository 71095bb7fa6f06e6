/*
 * Shows a screen where the user ticks filter options from grouped lists, then sends back the
 * chosen values. When `params` changes, the code unwraps it, reads the title, callback id, type,
 * book id and preselected items, and loads option groups for that type. `rebuildRows` flattens
 * those groups into the title and option rows the list draws. One selection list is shared by the
 * rows and the confirm action. Confirm fires an `EventUtil` sticky event keyed by the callback id
 * with that list, then calls `onBack`.
 */
package cn.valrorio.book.pages.book.common.filter_items

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BookCustomItem
import cn.valrorio.book.services.getBookItemsService
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Passed as `tightSides` to the nav bar confirm button's press effect; declared at file level so
 * the same set instance is used on every recomposition.
 */
private val filterItemsConfirmTightSides = setOf(PressSide.Left)

/**
 * Each of the four entry points here passes its three arguments unchanged to
 * `BookCommonFilterItemsFilterItemsPage`, so they all render the same screen.
 */
@Composable
fun FilterItems(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonFilterItemsFilterItemsPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun FilterItemsPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonFilterItemsFilterItemsPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun CommonFilterItemsPageBuilder(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonFilterItemsFilterItemsPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun CommonFilterItemsFilterItemsPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonFilterItemsFilterItemsPage(params = params, modifier = modifier, onBack = onBack)
}

// 筛选项页面：通过事件总线返回选中结果。
@Composable
fun BookCommonFilterItemsFilterItemsPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    // Wrapped with `rememberUpdatedState` so the nav bar back action and `onConfirm` call the
    // latest `onBack` even when the caller passes a new lambda.
    val currentOnBack by rememberUpdatedState(onBack)
    val barTitle = remember { mutableStateOf("筛选") }
    // Stays blank when neither "callbackId" nor "event" is given; confirm then only navigates back
    // and sends nothing.
    val callbackIdState = remember { mutableStateOf("") }
    // Holds option values, not labels; for type "all" these carry a group prefix such as "1-X".
    val selectedValues = remember { mutableStateOf<List<String>>(emptyList()) }
    val rows = remember { mutableStateOf<List<FilterItemsRow>>(emptyList()) }

    // Keyed on `params`, so a new params map restarts loading and resets both the selection and
    // the rows to the new input.
    LaunchedEffect(params) {
        val p = unwrapFilterItemsParams(params)
        barTitle.value = asString(p["title"], "筛选").ifBlank { "筛选" }
        // The "event" key is only consulted when "callbackId" is missing or blank.
        callbackIdState.value = asString(p["callbackId"]).ifBlank { asString(p["event"]) }
        val type = asString(p["type"])
        val bookId = asLong(p["bookId"])
        val items = asStringList(p["items"])
        // Set before loading so preselected items show as ticked. A value with no matching option
        // (possible for type "all") stays selected and is still sent on confirm.
        selectedValues.value = items
        val loadedGroups = loadGroups(type, bookId, items)
        rows.value = rebuildRows(loadedGroups)
    }

    // With a zero inset, fixed values stand in. Inset 0 gives a 74dp bar with 10dp bottom padding;
    // inset 24dp gives a 78dp bar with 24dp padding.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val bottomExtra = 20.dp
    // 底部按钮区高度包含导航栏安全区。
    val bottomBtnH = 54.dp + (if (bottomInset > 0.dp) bottomInset else bottomExtra)
    // 底部按钮区：上方留 6dp 间距，下方预留安全区。
    val bottomPadding = if (bottomInset > 0.dp) bottomInset else 10.dp

    // Shared by the nav bar button and the bottom button. It fires an event only for a non-blank
    // callback id, but always leaves the screen.
    fun onConfirm() {
        if (callbackIdState.value.isNotBlank()) {
            EventUtil.fireSticky(callbackIdState.value, selectedValues.value)
        }
        currentOnBack()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // The back arrow calls `currentOnBack` directly without firing an event, so leaving this
        // way drops any changes to the selection.
        NavBar(
            title = barTitle.value,
            onBackClick = currentOnBack,
            rightButton = {
                Box(
                    modifier = Modifier
                        .height(44.dp)
                        .pressEffectClickable(
                            position = PressPosition.Right,
                            tightSides = filterItemsConfirmTightSides,
                            edgeContentInset = 15.dp
                        ) { onConfirm() },
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Text(
                        text = "确定",
                        color = colorResource(R.color.color_C40000),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        )

        // `weight(1f)` gives the list all height left between the nav bar and the fixed bottom
        // bar.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // The position index is appended to the row key, so keys stay unique even if two rows
            // share a key.
            itemsIndexed(rows.value, key = { index, it -> "${it.key}_$index" }) { _, row ->
                if (row.isTitle) {
                    FilterItemsTitleRow(title = row.title)
                } else {
                    FilterItemsOptionRow(
                        label = row.optionLabel,
                        selected = selectedValues.value.contains(row.optionValue)
                    ) {
                        // Toggle: a selected value is removed (with every duplicate copy); an
                        // unselected one is appended, so the list keeps tap order after the
                        // initial items.
                        selectedValues.value = if (selectedValues.value.contains(row.optionValue)) {
                            selectedValues.value.filterNot { it == row.optionValue }
                        } else {
                            selectedValues.value + row.optionValue
                        }
                    }
                }
            }
            // Trailing spacer so the last option is not flush against the bottom bar.
            item { Spacer(modifier = Modifier.height(24.dp)) }
        }

        // The white bottom bar holds a second confirm button; its height and bottom padding come
        // from the inset calculation above.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(bottomBtnH)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = bottomPadding),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .background(colorResource(R.color.color_C40000), RoundedCornerShape(24.dp))
                    .clickable { onConfirm() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "确定",
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
internal fun FilterItemsTitleRow(title: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(colorResource(R.color.color_F0F0F0))
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
internal fun FilterItemsOptionRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .clickable { onClick() }
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = colorResource(if (selected) R.color.color_C40000 else R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The drawable switches between `toggle_check` and `toggle_bg` to show the ticked
            // state; it has no content description.
            Image(
                painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .size(20.dp)
            )
        }
        // A 2dp white strip with a 0.5dp grey line centred in it serves as the row divider.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(colorResource(R.color.color_FFFFFF)),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_DCDCDC))
            )
        }
    }
}

/**
 * Groups are flattened in order: a title row only if the title is non-blank after trimming, then
 * one row per option. Groups from "payType" or the fallback have no title, so they yield option
 * rows only. Example: group 0 titled "T" with option value "1-X" gives keys "title_0_T" and
 * "option_0_0_1-X".
 */
private fun rebuildRows(groups: List<FilterItemsGroup>): List<FilterItemsRow> {
    val rows = mutableListOf<FilterItemsRow>()
    groups.forEachIndexed { groupIndex, group ->
        if (group.title.trim().isNotBlank()) {
            rows.add(FilterItemsRow(key = "title_${groupIndex}_${group.title}", isTitle = true, title = group.title))
        }
        group.options.forEachIndexed { optionIndex, option ->
            rows.add(FilterItemsRow(key = "option_${groupIndex}_${optionIndex}_${option.value}", optionValue = option.value, optionLabel = option.label))
        }
    }
    return rows
}

/**
 * "all" and "payType" load on the IO dispatcher; any other type just echoes the preselected values
 * as options. Cancellation is rethrown so a restarted `LaunchedEffect` stops cleanly. Any other
 * exception falls back to the preselected values, so the screen still shows what was passed in.
 */
private suspend fun loadGroups(type: String, bookId: Long, selected: List<String>): List<FilterItemsGroup> {
    return try {
        when (type) {
            "all" -> withContext(Dispatchers.IO) { loadAllTypeGroups(bookId) }
            "payType" -> withContext(Dispatchers.IO) { loadPayTypeGroup(bookId, selected) }
            else -> groupFromSelectedValues(selected)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        groupFromSelectedValues(selected)
    }
}

/**
 * Collects options into six buckets; values get a prefix from "1-" to "6-" matching the bucket.
 * Old and new item lists share a bucket, and duplicates are removed by label, so a name found in
 * both appears once with the first value. Fixed entries are added unless a same-labelled item
 * exists. Empty buckets produce no group.
 */
private suspend fun loadAllTypeGroups(bookId: Long): List<FilterItemsGroup> {
    val carCost = mutableListOf<FilterItemsOption>()
    val carSale = mutableListOf<FilterItemsOption>()
    val dailyCost = mutableListOf<FilterItemsOption>()
    val dailySale = mutableListOf<FilterItemsOption>()
    val mergeCar = mutableListOf<FilterItemsOption>()
    val balance = mutableListOf<FilterItemsOption>()

    appendCustomItemList(carCost, getBookItemsService().getCarCostItems(bookId), "1-")
    appendCustomItemList(carCost, getBookItemsService().getNewCarCostItems(bookId), "1-")
    appendCustomItemList(carSale, getBookItemsService().getCarSaleItems(bookId), "2-")
    appendCustomItemList(carSale, getBookItemsService().getNewCarSaleItems(bookId), "2-")
    appendUniqueByLabel(carSale, "手续费", "2-手续费")
    appendCustomItemList(dailyCost, getBookItemsService().getDailyCostItems(bookId), "3-")
    appendCustomItemList(dailySale, getBookItemsService().getDailySaleItems(bookId), "4-")
    appendUniqueByLabel(mergeCar, "TA的合车金额", "5-TA的合车金额")
    appendUniqueByLabel(mergeCar, "TA的合车利润", "5-TA的合车利润")
    appendUniqueByLabel(mergeCar, "TA的退还金额", "5-TA的退还金额")
    appendUniqueByLabel(balance, "余额变动", "6-余额变动")

    return buildList {
        if (carCost.isNotEmpty()) add(FilterItemsGroup("车辆成本项目", carCost))
        if (carSale.isNotEmpty()) add(FilterItemsGroup("车辆收入项目", carSale))
        if (dailyCost.isNotEmpty()) add(FilterItemsGroup("日常支出项目", dailyCost))
        if (dailySale.isNotEmpty()) add(FilterItemsGroup("日常收入项目", dailySale))
        if (mergeCar.isNotEmpty()) add(FilterItemsGroup("合车设置", mergeCar))
        if (balance.isNotEmpty()) add(FilterItemsGroup("余额设置", balance))
    }
}

/**
 * Pay type values carry no prefix, so label and value are the same trimmed name. Preselected
 * values are added after the service items, skipping any whose stripped label already exists, so
 * extra saved values remain pickable.
 */
private suspend fun loadPayTypeGroup(bookId: Long, selected: List<String>): List<FilterItemsGroup> {
    val options = mutableListOf<FilterItemsOption>()
    getBookItemsService().getPayTypeItems(bookId).forEach { item ->
        val name = item.displayName.trim()
        if (name.isNotBlank()) appendUniqueByLabel(options, name, name)
    }
    // The label drops a two-character prefix: "2-X" shows as "X" but keeps "2-X" as its value.
    selected.forEach { appendUniqueByLabel(options, displayLabelFromValue(it), it) }
    return listOf(FilterItemsGroup(options = options))
}

/**
 * Used for unknown types and on load failure. It builds one untitled group whose options are the
 * preselected values, deduplicated by label.
 */
private fun groupFromSelectedValues(selected: List<String>): List<FilterItemsGroup> {
    val options = mutableListOf<FilterItemsOption>()
    selected.forEach { appendUniqueByLabel(options, displayLabelFromValue(it), it) }
    return listOf(FilterItemsGroup(options = options))
}

/**
 * Blank names are skipped; others get the bucket prefix, e.g. name "X" with prefix "3-" gives
 * value "3-X".
 */
private fun appendCustomItemList(list: MutableList<FilterItemsOption>, items: List<BookCustomItem>, prefix: String) {
    items.forEach { item ->
        val name = item.displayName.trim()
        if (name.isNotBlank()) appendUniqueByLabel(list, name, "$prefix$name")
    }
}

/**
 * Labels are trimmed and blank ones dropped. When labels collide, the first value stays and later
 * values are discarded.
 */
private fun appendUniqueByLabel(list: MutableList<FilterItemsOption>, label: String, value: String) {
    val cleanLabel = label.trim()
    if (cleanLabel.isBlank()) return
    // 去重只按展示标题判断。
    if (list.none { it.label == cleanLabel }) list.add(FilterItemsOption(label = cleanLabel, value = value))
}

/**
 * Strips a prefix only when the second character is '-' and text follows. "1-X" becomes "X"; "1-"
 * and "ab-c" are returned unchanged.
 */
private fun displayLabelFromValue(value: String): String {
    return if (value.length > 2 && value.getOrNull(1) == '-') value.substring(2) else value
}

/**
 * Arguments may arrive nested under a "params" key as a map, a `JSONObject` or a JSON string. If
 * that key is absent or cannot be read as a map, the outer map is used as is.
 */
private fun unwrapFilterItemsParams(map: Map<String, Any>): Map<String, Any?> {
    return asMap(map["params"]) ?: map
}

/**
 * Map keys are converted with `toString`. A string that is not valid JSON object text yields null
 * rather than throwing.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
    is JSONObject -> {
        val map = LinkedHashMap<String, Any?>()
        value.keys().forEach { key -> map[key] = value.opt(key) }
        map
    }
    is String -> runCatching { asMap(JSONObject(value)) }.getOrNull()
    else -> null
}

/**
 * `JSONObject.NULL` is treated like null. Maps, lists and other objects give the default instead
 * of their `toString` text.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated, e.g. 3.9 becomes 3. A non-numeric string or an unsupported type gives the
 * default 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Elements are converted with `asString`, then trimmed; blank elements are dropped. Nested objects
 * therefore vanish. Example: "a, b,,c" gives [a, b, c].
 */
private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { it?.let { item -> asString(item).trim().takeIf(String::isNotBlank) } }
        is Array<*> -> value.mapNotNull { it?.let { item -> asString(item).trim().takeIf(String::isNotBlank) } }
        is JSONArray -> {
            val list = mutableListOf<String>()
            for (i in 0 until value.length()) {
                asString(value.opt(i)).trim().takeIf(String::isNotBlank)?.let(list::add)
            }
            list
        }
        is String -> {
            val text = value.trim()
            when {
                text.isBlank() -> emptyList()
                // Text starting with "[" is parsed only as a JSON array; if parsing fails the
                // result is empty, and no comma split is tried.
                text.startsWith("[") -> runCatching { asStringList(JSONArray(text)) }.getOrDefault(emptyList())
                text.contains(",") -> text.split(",").map { it.trim() }.filter { it.isNotBlank() }
                else -> listOf(text)
            }
        }
        else -> emptyList()
    }
}
