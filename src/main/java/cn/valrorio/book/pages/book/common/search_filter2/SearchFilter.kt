/*
 * Renders a full-screen filter page whose three option lists, current selections, title, vehicle
 * type and event names all come from loosely typed route arguments. The main page composable
 * unwraps and parses those arguments into local Compose state whenever it receives a new params
 * map. A lazy list then shows an optional brand row followed by the option groups. Tapping an
 * option marks it, waits briefly, fires that group's named event through EventUtil with the chosen
 * text and calls back, while the brand row instead navigates to another route. The private helpers
 * at the end turn Map, JSONObject, JSONArray and string inputs into plain maps, lists and strings.
 */
package cn.valrorio.book.pages.book.common.search_filter2

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Forwards all four arguments unchanged to BookCommonSearchFilter2SearchFilterPage;
 * SearchFilterPage and CommonSearchFilter2PageBuilder below do the same, so all three names render
 * the identical page.
 */
@Composable
fun SearchFilter(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonSearchFilter2SearchFilterPage(params, modifier, onBack, onNavigate)
}

@Composable
fun SearchFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonSearchFilter2SearchFilterPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CommonSearchFilter2PageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonSearchFilter2SearchFilterPage(params, modifier, onBack, onNavigate)
}

@Composable
fun BookCommonSearchFilter2SearchFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Wrapping the callbacks makes the coroutine in selectAndBack and the brand row's click call
    // the newest onBack and onNavigate, even if the caller passes new lambdas after the effect or
    // the tap has started.
    val latestOnBack by rememberUpdatedState(onBack)
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    val logger = remember { Logger("CommonSearchFilter2") }
    val scope = rememberCoroutineScope()

    // Defaults hold until the effect below fills them in; with the lists empty and brandEvent
    // blank, only the first section heading and the spacer render before parsing finishes.
    var title by remember { mutableStateOf("筛选") }
    var curItem by remember { mutableStateOf("") }
    var curItem2 by remember { mutableStateOf("") }
    var curItem3 by remember { mutableStateOf("") }
    var itemList by remember { mutableStateOf(emptyList<String>()) }
    var itemList2 by remember { mutableStateOf(emptyList<String>()) }
    var itemList3 by remember { mutableStateOf(emptyList<String>()) }
    var carType by remember { mutableStateOf("私家车") }
    var event by remember { mutableStateOf("") }
    var event2 by remember { mutableStateOf("") }
    var event3 by remember { mutableStateOf("") }
    var brandEvent by remember { mutableStateOf("") }
    // Set while a chosen option waits to close the page, so a second tap during the 100 ms delay
    // is ignored instead of firing a second event and a second back.
    var selectionPending by remember { mutableStateOf(false) }

    // Keyed on params, so the state is rebuilt only when a different map arrives, and that rebuild
    // overwrites any selection made on screen. An empty map after unwrapping, such as params =
    // {"params": {}}, counts as invalid: the page logs, shows a failure toast and leaves at once.
    LaunchedEffect(params) {
        val route = unwrapRouteParams(params)
        if (route.isEmpty()) {
            logger.error("[CommonSearchFilter2] invalid route params", "")
            Uni.showFailToast("参数错误")
            latestOnBack()
            return@LaunchedEffect
        }
        val state = route.toRouteState()
        title = state.title.ifBlank { "筛选" }
        curItem = state.curItem
        curItem2 = state.curItem2
        curItem3 = state.curItem3
        itemList = state.itemList
        itemList2 = state.itemList2
        itemList3 = state.itemList3
        carType = state.carType.ifBlank { "私家车" }
        event = state.event
        event2 = state.event2
        event3 = state.event3
        brandEvent = state.brandEvent
    }

    // Marks the chosen item, then fires the group's event (if any) and leaves the page after a short pause.
    fun selectAndBack(value: String, level: Int) {
        if (selectionPending) return
        selectionPending = true
        // Updating the current item first lets the check mark move to the tapped row while the
        // delay runs; a level outside 1 to 3 changes nothing here, finds no event below, and still
        // goes back.
        when (level) {
            1 -> curItem = value
            2 -> curItem2 = value
            3 -> curItem3 = value
        }
        // The coroutine runs in the composition's scope, so it is cancelled if the page leaves
        // composition before the delay ends.
        scope.launch {
            delay(100)
            val selectedEvent = when (level) {
                1 -> event
                2 -> event2
                3 -> event3
                else -> ""
            }
            // A group with a blank event name skips the fire but still closes the page.
            if (selectedEvent.isNotBlank()) {
                EventUtil.fire(selectedEvent, value)
            }
            latestOnBack()
            // Cleared only after the back call, so the guard stays up for the whole exit.
            selectionPending = false
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        NavBar(
            title = title,
            onBackClick = latestOnBack,
        )
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
        ) {
            // The list ends with a blank area a quarter of the visible height, so the last options
            // can scroll up away from the bottom edge; for example, 600 dp of height gives a 150
            // dp spacer.
            val bottomSpace = maxHeight * SEARCH_FILTER_LIST_BOTTOM_SPACE_RATIO
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.Start,
            ) {
                // The click checks brandEvent again because it is read at click time and could be
                // blank after a new params map. Navigation passes level 2, layer 2, the event and
                // carType to ROUTE_CAR_SYSTEM.
                if (brandEvent.isNotBlank()) {
                    item(key = "brand") {
                        SearchFilter2BrandRow(
                            onClick = {
                                if (brandEvent.isBlank()) return@SearchFilter2BrandRow
                                latestOnNavigate(ROUTE_CAR_SYSTEM, mapOf("level" to 2, "event" to brandEvent, "layer" to 2, "carType" to carType))
                            }
                        )
                    }
                }
                // Unlike the other two groups, this heading shows even when itemList2 is empty;
                // the groups render in the order list2, list3, list1, which select at levels 2, 3
                // and 1.
                item(key = "filter_title") {
                    SearchFilter2SectionTitle("级别")
                }
                // Keys join index and value so repeated entries stay distinct, as a lazy list
                // rejects duplicate keys; for example, ["A","A"] gives list2_0_A and list2_1_A.
                itemsIndexed(itemList2, key = { index, value -> "list2_${index}_$value" }) { _, item ->
                    SearchFilter2OptionRow(item = item, selected = item == curItem2, splitPrefix = false) {
                        selectAndBack(item, 2)
                    }
                }
                if (itemList3.isNotEmpty()) {
                    item(key = "list3_title") {
                        SearchFilter2SectionTitle("官方指导价（万元）")
                    }
                    // Only this group passes splitPrefix = true, so only its items can show
                    // PREFIX_ONLY as a separate grey label.
                    itemsIndexed(itemList3, key = { index, value -> "list3_${index}_$value" }) { _, item ->
                        SearchFilter2OptionRow(item = item, selected = item == curItem3, splitPrefix = true) {
                            selectAndBack(item, 3)
                        }
                    }
                }
                if (itemList.isNotEmpty()) {
                    item(key = "list1_title") {
                        SearchFilter2SectionTitle("车身结构")
                    }
                    itemsIndexed(itemList, key = { index, value -> "list1_${index}_$value" }) { _, item ->
                        SearchFilter2OptionRow(item = item, selected = item == curItem, splitPrefix = false) {
                            selectAndBack(item, 1)
                        }
                    }
                }
                item(key = "bottom_space") {
                    Spacer(modifier = Modifier.fillMaxWidth().height(bottomSpace))
                }
            }
        }
    }
}

@Composable
private fun SearchFilter2BrandRow(onClick: () -> Unit) {
    // Pressed feedback comes from collecting this interaction source into a background colour,
    // because the clickable's own indication is set to null.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .padding(start = 25.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "品牌车系",
                color = colorResource(R.color.color_454545),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
            )
            Image(
                painter = painterResource(R.drawable.arrow_black),
                contentDescription = null,
                modifier = Modifier
                    .width(11.dp)
                    .height(8.dp)
                    .graphicsLayer { rotationZ = -90f },
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}

@Composable
private fun SearchFilter2SectionTitle(title: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(top = 7.5.dp, bottom = 7.5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 15.dp),
            color = colorResource(R.color.color_606060),
            fontSize = displayService.getFontSize(15f).sp,
        )
    }
}

@Composable
private fun SearchFilter2OptionRow(
    item: String,
    selected: Boolean,
    splitPrefix: Boolean,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text all the width left beside the optional check icon, so a long
            // value is cut with an ellipsis rather than pushing the icon off the row.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 25.dp, end = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Without splitting, the whole item goes into value, and the grey prefix label is
                // drawn only when the resulting prefix is not blank.
                val value = if (splitPrefix) item.toDisplayValue() else DisplayValue(value = item)
                if (value.prefix.isNotBlank()) {
                    Text(
                        text = value.prefix,
                        modifier = Modifier.padding(end = 5.dp),
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
                Text(
                    text = value.value,
                    color = colorResource(if (selected) R.color.color_C40000 else R.color.color_454545),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // A selected row shows twice: its value turns the highlight colour, and a check icon
            // sits 50 dp from the row's end.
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
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}

/**
 * When the item contains PREFIX_ONLY anywhere, the prefix becomes that constant and every
 * occurrence is removed from the value; for example, PREFIX_ONLY followed by "10-15" gives that
 * prefix and the value "10-15". Items without the constant keep their full text.
 */
private fun String.toDisplayValue(): DisplayValue {
    return if (contains(PREFIX_ONLY)) {
        DisplayValue(PREFIX_ONLY, replace(PREFIX_ONLY, ""))
    } else {
        DisplayValue(value = this)
    }
}

/**
 * The keys value, value2 and value3 hold the current selections for list, list2 and list3, and
 * event, event2 and event3 name the events fired for them. Title and carType fall back to their
 * defaults whether they are missing or blank; every other field falls back to an empty string or
 * list.
 */
private fun Map<String, Any?>.toRouteState(): SearchFilter2RouteState {
    return SearchFilter2RouteState(
        title = asString("title", "筛选").ifBlank { "筛选" },
        curItem = asString("value"),
        curItem2 = asString("value2"),
        curItem3 = asString("value3"),
        itemList = asStringList("list"),
        itemList2 = asStringList("list2"),
        itemList3 = asStringList("list3"),
        carType = asString("carType", "私家车").ifBlank { "私家车" },
        event = asString("event"),
        event2 = asString("event2"),
        event3 = asString("event3"),
        brandEvent = asString("brandEvent"),
    )
}

// Route arguments may arrive nested under "params", "param" or "data"; otherwise the map itself is used.
private fun unwrapRouteParams(params: Map<String, Any?>): Map<String, Any?> {
    // The first key that yields a map wins, even an empty one. A string under "params" that is not
    // valid JSON gives null and falls through to "param".
    return params.asMap("params")
        ?: params.asMap("param")
        ?: params.asMap("data")
        ?: params
}

private fun Map<String, Any?>.asStringList(key: String): List<String> {
    val value = this[key]
    // Each element passes through asString, so nulls and nested objects become empty strings; for
    // example, [1, null, true] gives ["1", "", "true"]. The JSONArray branch is reached when the
    // top-level map is used as it is, because maps from asMap already hold plain lists.
    return when (value) {
        is List<*> -> value.map { it.asString() }
        is Array<*> -> value.map { it.asString() }
        is JSONArray -> (0 until value.length()).map { index -> value.opt(index).asString() }
        is String -> {
            val raw = value.trim()
            if (raw.isBlank()) {
                emptyList()
            } else {
                // The string is first tried as a JSON array, so "[\"a\",\"b\"]" gives two entries,
                // while plain text such as "a" fails to parse and becomes a one-item list.
                runCatching { JSONArray(raw).asStringList() }.getOrElse { listOf(raw) }
            }
        }
        else -> emptyList()
    }
}

private fun JSONArray.asStringList(): List<String> {
    // Uses the same element conversion as the list branches above; it is reached from the string
    // branch once the text parses as an array.
    return (0 until length()).map { index -> opt(index).asString() }
}

private fun Map<String, Any?>.asMap(key: String): Map<String, Any?>? {
    // Map keys become strings through a template, so a null key becomes "null", and nested JSON
    // values become plain maps and lists. A string that is not a valid JSON object gives null
    // instead of throwing.
    return when (val value = this[key]) {
        is Map<*, *> -> value.entries.associate { (k, v) -> "$k" to v.toJsonValue() }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

private fun Map<String, Any?>.asString(key: String, default: String = ""): String {
    return this[key].asString(default)
}

/**
 * Only strings, numbers and booleans are kept; null, JSON null and any map, list or other type
 * give the default. Numbers use toString, so 2 becomes "2" and 2.0 becomes "2.0".
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    // The linked map keeps keys in the order keys() returns them, and each value is converted
    // recursively through toJsonValue.
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> opt(index).toJsonValue() }
}

/**
 * Turns nested JSONObject and JSONArray values into Map and List at every depth, and the
 * JSONObject.NULL marker into Kotlin null; every other value is returned unchanged.
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        JSONObject.NULL -> null
        else -> this
    }
}

/**
 * Marker text that toDisplayValue moves out of list3 items into a separate prefix label.
 */
private const val PREFIX_ONLY = "只显示"
/**
 * Fraction of the list's visible height used for the trailing spacer.
 */
private const val SEARCH_FILTER_LIST_BOTTOM_SPACE_RATIO = 0.25f
/**
 * Destination that the brand row navigates to.
 */
private const val ROUTE_CAR_SYSTEM = "pages/common/carsystem/carsystem"
