/*
 * Lists the detection parts of one detection type, each part's sub-items with their results, and
 * opens a details route when a sub-item is tapped. All eight type lists arrive in the route params
 * and are parsed into one ItemsPageState, but the page shows only the list matching its type.
 * Tapping forwards every list plus the tapped item to the details route. While the page is in
 * composition, an "items.status" subscription writes a saved item back into the matching list. The
 * as* helpers at the end accept loosely typed JSON: Maps or org.json objects, and numbers or
 * numeric strings.
 */
package cn.valrorio.book.pages.book.car.detection.items

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil

import com.alibaba.fastjson.JSON

/**
 * Route opened by openDetails.
 */
private const val ROUTE_DETAILS = "pages/book/car/detection/details/details"

/**
 * Pairs each detection type with the params key of its list. listsPayload walks these pairs, so
 * all eight lists reach the details route under the same keys that toItemsPageState reads.
 */
private val listKeys = listOf(
    "骨架" to "skeletonList",
    "外观" to "facadeList",
    "内饰" to "interiorList",
    "泡水车" to "waterList",
    "火烧车" to "fireList",
    "重要部件" to "iptpartList",
    "电气设备" to "electricalList",
    "启动路试" to "roadtestList",
)

/**
 * 检测项页（车况检测页点一项打开）：这一项的检测部位和各自的检测结果，点一个部位进它的详情页填结果；
 * 详情页保存后（items.status）结果改在这里。
 */
@Composable
fun BookCarDetectionItemsItemsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keyed on params: new params reparse every list and drop results received through events.
    val state = remember(params) { mutableStateOf(params.toItemsPageState()) }
    val latestOnBack = rememberUpdatedState(onBack)
    // Keeps the latest onNavigate for the click handler without rebuilding rows.
    val latestOnNavigate = rememberUpdatedState(onNavigate)

    // A result saved on the details page ({type, item}) replaces the part's result here.
    DisposableEffect(state) {
        // A payload that is not a map, or has no map under item, is ignored. Every section of the
        // type is searched, so a matching part in two sections is replaced in both.
        val statusId = EventUtil.on("items.status") { payload ->
            val data = asMap(payload) ?: return@on
            val saved = asMap(data["item"])?.toSubItem() ?: return@on
            val type = asString(data["type"]).ifBlank { state.value.type }
            state.value = state.value.withList(type, state.value.listByType(type).map { section ->
                section.copy(items = section.items.map { if (it.sameAs(saved)) saved else it })
            })
        }
        // Unsubscribes by the id returned from on(), so leaving the page, or a new state built
        // from new params, drops this listener.
        onDispose { EventUtil.off("items.status", statusId) }
    }

    // Records the tapped section and the item's index within it (-1 if indexOf finds no equal
    // item), then navigates.
    fun openDetails(section: ItemsDetectionSection, item: ItemsDetectionSubItem) {
        val current = state.value
        state.value = current.copy(item = section, highlightedIndex = section.items.indexOf(item))
        // In Map +, later entries win. The current lists therefore override any list keys already
        // in params, and type and item override both.
        latestOnNavigate.value(ROUTE_DETAILS, params + current.listsPayload() + mapOf("type" to current.type, "item" to item.toPayload()))
    }

    val current = state.value
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // The title is the type, falling back to pageTitle only when the type is blank.
        NavBar(title = current.type.ifBlank { current.pageTitle }, onBackClick = { latestOnBack.value() })
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            // Only the sections of the current type are shown, each heading followed by its
            // sub-items.
            current.listByType(current.type).forEach { section ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(text = section.name, color = colorResource(R.color.color_333333), fontSize = displayService.getFontSize(15f).sp, fontWeight = FontWeight.Bold)
                    Text(text = section.status, color = colorResource(R.color.color_999999), fontSize = displayService.getFontSize(14f).sp)
                }
                section.items.forEach { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 1.dp)
                            .background(colorResource(R.color.color_FFFFFF))
                            .clickable { openDetails(section, item) }
                            .padding(horizontal = 15.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text = item.name, color = colorResource(R.color.color_333333), fontSize = displayService.getFontSize(14f).sp)
                        // A blank result reads 未检测, and only 轻微 and 严重 are shown in red.
                        Text(
                            text = item.status.ifBlank { "未检测" },
                            color = colorResource(if (item.status == "轻微" || item.status == "严重") R.color.color_C40000 else R.color.color_999999),
                            fontSize = displayService.getFontSize(14f).sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps a type name to its list. An unknown name yields an empty list, so nothing renders and no
 * event item matches.
 */
private fun ItemsPageState.listByType(type: String): List<ItemsDetectionSection> = when (type) {
    "骨架" -> skeletonList
    "外观" -> facadeList
    "内饰" -> interiorList
    "泡水车" -> waterList
    "火烧车" -> fireList
    "重要部件" -> iptpartList
    "电气设备" -> electricalList
    "启动路试" -> roadtestList
    else -> emptyList()
}

/**
 * Counterpart of listByType. An unknown type returns the state unchanged, so an event result for
 * it is dropped.
 */
private fun ItemsPageState.withList(type: String, list: List<ItemsDetectionSection>): ItemsPageState = when (type) {
    "骨架" -> copy(skeletonList = list)
    "外观" -> copy(facadeList = list)
    "内饰" -> copy(interiorList = list)
    "泡水车" -> copy(waterList = list)
    "火烧车" -> copy(fireList = list)
    "重要部件" -> copy(iptpartList = list)
    "电气设备" -> copy(electricalList = list)
    "启动路试" -> copy(roadtestList = list)
    else -> this
}

/**
 * Example: with only skeletonList filled, the payload still carries all eight keys, the other
 * seven mapped to empty lists.
 */
private fun ItemsPageState.listsPayload(): Map<String, Any?> =
    listKeys.associate { (type, key) -> key to listByType(type).map { it.toPayload() } }

// A part is the same one by its id, else by its name.
private fun ItemsDetectionSubItem.sameAs(other: ItemsDetectionSubItem): Boolean =
    if (id > 0L || other.id > 0L) id == other.id else name == other.name

/**
 * bookId prefers a positive book.bookId over the top-level one. hasOverviewAuthOverride is true
 * whenever the key exists, even with a null value. The override is true when the value is absent
 * or null, so {overviewAuth: "0"} gives has true and override false.
 */
private fun Map<String, Any?>.toItemsPageState(): ItemsPageState {
    val book = asMap(this["book"])
    val target = asMap(this["target"])?.takeIf { it.isNotEmpty() }
    fun sections(key: String) = asList(this[key]).mapNotNull { asMap(it)?.toSection() }
    return ItemsPageState(
        type = asString(this["type"]).ifBlank { "骨架" },
        skeletonList = sections("skeletonList"),
        facadeList = sections("facadeList"),
        interiorList = sections("interiorList"),
        waterList = sections("waterList"),
        fireList = sections("fireList"),
        iptpartList = sections("iptpartList"),
        electricalList = sections("electricalList"),
        roadtestList = sections("roadtestList"),
        billId = asLong(this["billId"]),
        book = ItemsDetectionBook(
            bookId = asLong(book?.get("bookId")).takeIf { it > 0L } ?: asLong(this["bookId"]),
            bookRole = asString(book?.get("bookRole")),
            managerRole = asBoolean(book?.get("managerRole")),
            detectSort = asBoolean(book?.get("detectSort")),
        ),
        targetData = target?.let { ItemsDetectionTarget(asString(it["name"])) },
        closed = asBoolean(this["closed"]),
        hasOverviewAuthOverride = containsKey("overviewAuth"),
        overviewAuthOverride = this["overviewAuth"]?.let { asBoolean(it) } ?: true,
        initialized = true,
    )
}

/**
 * x and y fall back to the asDouble default of -100.0 when they are missing or unparsable.
 */
private fun Map<String, Any?>.toSection(): ItemsDetectionSection = ItemsDetectionSection(
    id = asLong(this["id"]),
    name = asString(this["name"]),
    status = asString(this["status"]),
    imgList = asList(this["imgList"]).map { asString(it) },
    remarks = asString(this["remarks"]),
    x = asDouble(this["x"]),
    y = asDouble(this["y"]),
    date = asString(this["date"]),
    items = asList(this["items"]).mapNotNull { asMap(it)?.toSubItem() },
)

/**
 * qimian entries fall back to 0.0 instead, while x and y keep -100.0.
 */
private fun Map<String, Any?>.toSubItem(): ItemsDetectionSubItem = ItemsDetectionSubItem(
    id = asLong(this["id"]),
    name = asString(this["name"]),
    status = asString(this["status"]),
    qimian = asList(this["qimian"]).map { asDouble(it, 0.0) },
    imgList = asList(this["imgList"]).map { asString(it) },
    remarks = asString(this["remarks"]),
    videoUrl = asString(this["videoUrl"]),
    uid = asLong(this["uid"]),
    date = asString(this["date"]),
    x = asDouble(this["x"]),
    y = asDouble(this["y"]),
)

/**
 * A Map is cast without checking key types. An org.json JSONObject is re-parsed from its text by
 * fastjson, whose JSONObject is a Map. Anything else gives null.
 */
@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value as Map<String, Any?>
    is org.json.JSONObject -> JSON.parseObject(value.toString())
    else -> null
}

/**
 * Lists work the same way: a JSONArray is re-parsed by fastjson, and anything else, null included,
 * becomes an empty list.
 */
private fun asList(value: Any?): List<Any?> = when (value) {
    is List<*> -> value
    is org.json.JSONArray -> JSON.parseArray(value.toString())
    else -> emptyList()
}

/**
 * null becomes the empty string; any other value becomes its toString.
 */
private fun asString(value: Any?): String = value?.toString().orEmpty()

/**
 * Numbers truncate. Strings are trimmed and parsed as decimals, so "3.7" gives 3; unparsable text
 * or null gives 0.
 */
private fun asLong(value: Any?): Long = when (value) {
    is Number -> value.toLong()
    else -> value?.toString()?.trim()?.toDoubleOrNull()?.toLong() ?: 0L
}

/**
 * The default applies to null and to text that is not a number.
 */
private fun asDouble(value: Any?, default: Double = -100.0): Double = when (value) {
    is Number -> value.toDouble()
    else -> value?.toString()?.trim()?.toDoubleOrNull() ?: default
}

/**
 * Nonzero numbers are true. A string counts only if it is exactly true or 1 after trimming, so
 * "TRUE" and "yes" are false, as is any other type.
 */
private fun asBoolean(value: Any?): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value.trim() == "true" || value.trim() == "1"
    else -> false
}
