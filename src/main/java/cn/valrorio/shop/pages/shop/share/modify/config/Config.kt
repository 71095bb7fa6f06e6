/*
 * Builds a page where the user picks up to a capped number of entries from a full configuration
 * list and keeps them in a chosen order. Input comes from the navigation params (or a nested
 * "payload" map) or, failing that, from a JSON string in storage. It is turned into a
 * ModifyConfigPayload and then into a ModifyConfigPageState, where configData carries per-entry
 * toggle and order flags and configList holds the ordered selection. Every click rebuilds that
 * state through normalizeConfigList and syncConfigState. Saving writes a JSON result to storage,
 * calls any callbacks found in params, then goes back.
 */
package cn.valrorio.shop.pages.shop.share.modify.config

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fallback cap, used when maxCount is missing, not numeric, zero or negative.
 */
private const val DEFAULT_MAX_COUNT = 12
/**
 * Storage key that is read only when the params carry neither configData nor configList.
 */
private const val MODIFY_CONFIG_PAYLOAD_KEY = "shareModifyConfigPayload"
/**
 * Storage key that saveAndBack writes the JSON result to before it calls any callback.
 */
private const val MODIFY_CONFIG_RESULT_KEY = "shareModifyConfigResult"

@Composable
fun ShopShareModifyConfigPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // 海报/吊牌更换配置页面：承载可选配置列表，维护已选配置。
    val context = LocalContext.current
    val storage = remember(context) { StorageUtil.getInstance(context) }
    val logger = remember { Logger("ShareModifyConfig") }
    // Recomputed only when the params instance changes, so the storage fallback read happens once
    // per params value rather than on every recomposition.
    val payload = remember(params) { loadModifyConfigPayload(params, storage, logger) }
    val mode = payload.mode
    val maxCount = payload.maxCount
    // Keyed on payload, so a new payload resets the selection. The initial state also goes through
    // syncConfigState, so selected ids that are absent from configData are dropped before the
    // first frame.
    val pageState = remember(payload) {
        mutableStateOf(syncConfigState(payload.configData, payload.configList, payload.maxCount))
    }
    // Guards saveAndBack so repeated taps on the save action, or the unsaved-changes save path, do
    // not write or notify twice.
    val saving = remember { mutableStateOf(false) }

    val cWhite = colorResource(R.color.color_FFFFFF)
    val cBlack = colorResource(R.color.color_333333)
    val cGray06 = colorResource(R.color.color_606060)
    val cGray8B = colorResource(R.color.color_8B8B8B)
    val cRed = colorResource(R.color.color_C40000)

    // Every selection change funnels through here: the list is trimmed, deduplicated, capped,
    // sorted and renumbered, then re-synced with the current configData so the row highlights
    // match. For example, removing id 5 from ids [3,5,8] with orders 1,2,3 leaves orders 1,3,
    // which are renumbered to 1,2.
    fun applySelectedList(nextList: List<ModifyConfigItem>) {
        pageState.value = syncConfigState(
            configData = pageState.value.configData,
            configList = normalizeConfigList(nextList, maxCount),
            maxCount = maxCount
        )
    }

    fun saveAndBack() {
        if (saving.value) {
            return
        }
        saving.value = true

        // Fresh item instances go into the result, so the callbacks get objects separate from the
        // ones held in page state.
        val selectedList = cloneConfigList(pageState.value.configList)
        val result = mapOf<String, Any>(
            "mode" to mode.value,
            "configList" to selectedList.map { it.toMap() },
            "selectedCount" to selectedList.size
        )

        // The result must reach storage first. If the write reports false, the guard is released
        // so the user can retry, and no callback runs and the page stays open.
        val writed = storage.put(
            MODIFY_CONFIG_RESULT_KEY,
            buildResultJson(mode, selectedList).toString()
        )
        if (!writed) {
            saving.value = false
            Uni.showFailToast("保存失败")
            return
        }

        // Callbacks run only after a successful storage write, and navigation back happens only
        // after they return.
        notifyConfigResult(params, result)
        onBack()
    }

    DisposableEffect(Unit) {
        onDispose {}
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(cWhite),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The right-side action and the save choice in the unsaved-changes prompt both go through
        // saveAndBack, so they share the same guard and failure handling.
        NavBar(
            title = "更换配置",
            navBackgroundColor = cWhite,
            titleColor = cBlack,
            backIconColor = cBlack,
            rightText = "完成",
            rightTextColor = cRed,
            rightTextFontSize = 16,
            confirmUnsavedChanges = rememberHasUnsavedChanges(pageState.value, false, payload),
            onBackClick = onBack,
            onSaveUnsavedChanges = { saveAndBack() },
            onRightClick = { saveAndBack() }
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The count can never exceed maxCount, because normalizeConfigList and syncConfigState
            // both cap the list.
            Text(
                text = "已选 ${pageState.value.configList.size}/$maxCount",
                color = cGray06,
                fontSize = getDisplayService().getFontSize(13f).sp
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "提示：点击上方已选配置可取消",
                color = cGray8B,
                fontSize = getDisplayService().getFontSize(11f).sp
            )
        }

        // The removal lambda filters by id and re-normalizes, so the remaining items close the gap
        // in their order numbers.
        if (pageState.value.configList.isNotEmpty()) {
            SelectedConfigGrid(
                list = pageState.value.configList,
                onRemove = { id ->
                    val nextList = pageState.value.configList.filterNot { item ->
                        item.id == id
                    }
                    applySelectedList(nextList)
                }
            )
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "未选择配置，返回后将使用默认配置",
                    color = cGray8B,
                    fontSize = getDisplayService().getFontSize(12f).sp
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "全部配置",
                color = cGray06,
                fontSize = getDisplayService().getFontSize(13f).sp
            )
        }

        // weight(1f) gives this scrolling list all height left after the fixed header, grid and
        // labels.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (pageState.value.configData.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "暂无配置",
                        color = cGray8B,
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                }
            } else {
                // A click on a row toggles that entry: if its id is already selected it is
                // removed, otherwise it is appended unless the cap is reached.
                pageState.value.configData.forEachIndexed { index, item ->
                    ConfigRow(
                        item = item,
                        onClick = {
                            val isToggle = pageState.value.configList.any { selected ->
                                selected.id == item.id
                            }
                            if (isToggle) {
                                val nextList = pageState.value.configList.filterNot { selected ->
                                    selected.id == item.id
                                }
                                applySelectedList(nextList)
                            } else {
                                // At the cap, for example 12 of 12 with the default, a toast is
                                // shown and the click lambda returns without touching state.
                                if (pageState.value.configList.size >= maxCount) {
                                    Uni.showToast("最多添加${maxCount}项配置")
                                    return@ConfigRow
                                }
                                // The new item gets order size + 1, so after the order-based sort
                                // in normalizeConfigList it lands last. Its name is taken from
                                // configData, so the display text matches the row.
                                applySelectedList(
                                    pageState.value.configList + ModifyConfigItem(
                                        id = pageState.value.configData[index].id,
                                        name = pageState.value.configData[index].name,
                                        toggle = true,
                                        order = pageState.value.configList.size + 1
                                    )
                                )
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Shows the current selection as a fixed 176dp scrolling grid, three tiles per row. Tapping a tile
 * reports that tile's id to onRemove.
 */
@Composable
private fun SelectedConfigGrid(
    list: List<ModifyConfigItem>,
    onRemove: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(176.dp)
            .verticalScroll(rememberScrollState())
            .padding(start = 12.dp, top = 2.dp, end = 12.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Seven items, for example, become rows of 3, 3 and 1.
        list.chunked(3).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                rowItems.forEachIndexed { index, item ->
                    SelectedItem(
                        item = item,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 8.dp),
                        onClick = {
                            onRemove(item.id)
                        }
                    )
                    // After the last tile of a short final row, spacers with the same weight fill
                    // the empty slots. A lone item in the last row then gets 2 spacers and keeps
                    // one-third width instead of stretching across the row.
                    if (index == rowItems.lastIndex && rowItems.size < 3) {
                        repeat(3 - rowItems.size) {
                            Spacer(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 8.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One selected tile: a fixed check icon and a single-line name that ends in an ellipsis when too
 * long. The whole tile is the click target.
 */
@Composable
private fun SelectedItem(
    item: ModifyConfigItem,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .height(40.dp)
            .background(
                color = colorResource(R.color.color_FFFFFF),
                shape = RoundedCornerShape(6.dp)
            )
            .border(
                width = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
                shape = RoundedCornerShape(6.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Image(
            painter = painterResource(R.drawable.toggle_check),
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )

        Text(
            modifier = Modifier
                .weight(1f)
                .padding(start = 6.dp),
            text = item.name,
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(12f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * One row of the full list. The item's toggle flag, set by syncConfigState, picks the background,
 * border and icon, so the selected look always follows page state.
 */
@Composable
private fun ConfigRow(
    item: ModifyConfigItem,
    onClick: () -> Unit
) {
    val rowShape = RoundedCornerShape(6.dp)
    // The bottom padding comes before background and border, so the 6dp sits outside the drawn
    // tile. The 46dp height therefore gives a 40dp visible tile plus a gap to the next row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 6.dp)
            .background(
                color = colorResource(if (item.toggle) R.color.color_FFF6F6 else R.color.color_FFFFFF),
                shape = rowShape
            )
            .border(
                width = 1.dp,
                color = colorResource(if (item.toggle) R.color.color_C40000 else R.color.color_F0F0F0),
                shape = rowShape
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            modifier = Modifier.weight(1f),
            text = item.name,
            color = colorResource(R.color.color_111111),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Image(
            painter = painterResource(if (item.toggle) R.drawable.toggle_check else R.drawable.toggle_bg),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }
}

/**
 * Uses the nested "payload" map when it is non-empty, otherwise the params themselves. That source
 * wins only if it has a non-empty configData or configList. Otherwise the stored JSON string is
 * parsed, and any exception there is logged and yields a default ModifyConfigPayload.
 */
private fun loadModifyConfigPayload(
    params: Map<String, Any?>,
    storage: StorageUtil,
    logger: Logger
): ModifyConfigPayload {
    val fromParams = params["payload"].asMap().ifEmpty { params }
    if (fromParams["configData"].asAnyList().isNotEmpty() || fromParams["configList"].asAnyList().isNotEmpty()) {
        return fromParams.toPayload()
    }

    return try {
        val raw = storage.getSync(MODIFY_CONFIG_PAYLOAD_KEY, "")
        raw.asString().asMap().toPayload()
    } catch (error: Exception) {
        logger.error("[ShareModifyConfig] load payload failed", error.message ?: "")
        ModifyConfigPayload()
    }
}

private fun Map<String, Any?>.toPayload(): ModifyConfigPayload {
    // Missing or unparsable values give 12; "0" or -3 also fall back to 12; "5" gives 5.
    val maxCount = this["maxCount"].asInt(DEFAULT_MAX_COUNT).takeIf { it > 0 } ?: DEFAULT_MAX_COUNT
    val configData = parseConfigList(this["configData"])
    var configList = parseConfigList(this["configList"])
    // When no explicit selection is given, the entries flagged toggle in configData become the
    // selection, kept in input order, capped at maxCount and numbered from 1.
    if (configList.isEmpty() && configData.isNotEmpty()) {
        configList = configData.filter { it.toggle }.take(maxCount).mapIndexed { index, item ->
            item.copy(
                toggle = true,
                order = index + 1
            )
        }
    }
    return ModifyConfigPayload(
        mode = parseMode(this["mode"]),
        maxCount = maxCount,
        configData = configData,
        configList = configList
    )
}

/**
 * Reconciles a selection with the available entries. Only selected ids that exist in the
 * normalized data survive, and their names come from the data. The selection is then deduplicated,
 * capped and renumbered, and each data entry is flagged with its selection position, or 0 when it
 * is not selected.
 */
private fun syncConfigState(
    configData: List<ModifyConfigItem>,
    configList: List<ModifyConfigItem>,
    maxCount: Int
): ModifyConfigPageState {
    val normalizedData = normalizeConfigData(configData)
    val normalizedList = normalizeConfigList(configList, maxCount)
    // For example, data ids [1,2,3] with selection ids [3,9,1] gives selection [3,1] with orders 1
    // and 2. Id 9 is dropped because it is not in the data.
    val selectedList = normalizedList.mapNotNull { selected ->
        normalizedData.find { data -> data.id == selected.id }
    }.distinctBy { it.id }.take(maxCount).mapIndexed { index, item ->
        item.copy(
            toggle = true,
            order = index + 1
        )
    }

    // Continuing that example, entry 1 gets toggle true and order 2, entry 2 gets false and 0, and
    // entry 3 gets true and 1. indexOfFirst makes this quadratic in list sizes.
    val mergedData = normalizedData.map { item ->
        val selectedIndex = selectedList.indexOfFirst { selected -> selected.id == item.id }
        item.copy(
            toggle = selectedIndex >= 0,
            order = if (selectedIndex >= 0) selectedIndex + 1 else 0
        )
    }

    return ModifyConfigPageState(
        configData = mergedData,
        configList = selectedList
    )
}

@Suppress("SpellCheckingInspection")
private fun normalizeConfigData(list: List<ModifyConfigItem>): List<ModifyConfigItem> {
    return list.asSequence().map { item ->
        ModifyConfigItem(
            id = item.id,
            name = item.name.trim(),
            toggle = false,
            order = 0
        )
    }.filter { item ->
        item.id >= 0 && item.name.isNotBlank()
    }.distinctBy { item ->
        item.id
    }.toList()
}

/**
 * take(maxCount) runs before sorting, so the cap keeps the first items in input order, not the
 * lowest order numbers. The sort key is the order when it is positive, otherwise (id + 1) * 1000,
 * with the id breaking ties. An unordered id 2 (key 3000) therefore sorts after an item with order
 * 1. Finally the items are renumbered 1..n.
 */
private fun normalizeConfigList(list: List<ModifyConfigItem>, maxCount: Int): List<ModifyConfigItem> {
    return list.asSequence().map { item ->
        ModifyConfigItem(
            id = item.id,
            name = item.name.trim(),
            toggle = true,
            order = item.order
        )
    }.filter { item ->
        item.id >= 0 && item.name.isNotBlank()
    }.distinctBy { item ->
        item.id
    }.take(maxCount).sortedWith(compareBy({ item ->
        if (item.order > 0) item.order else (item.id + 1) * 1000
    }, { item ->
        item.id
    })).mapIndexed { index, item ->
        item.copy(
            toggle = true,
            order = index + 1
        )
    }.toList()
}

private fun cloneConfigList(list: List<ModifyConfigItem>): List<ModifyConfigItem> {
    return list.map { item ->
        ModifyConfigItem(
            id = item.id,
            name = item.name,
            toggle = item.toggle,
            order = item.order
        )
    }
}

/**
 * Accepts a List, JSONArray or JSON array string. Items without a non-blank name are skipped. A
 * missing id or order becomes 0 and a missing toggle becomes false.
 */
private fun parseConfigList(value: Any?): List<ModifyConfigItem> {
    return value.asAnyList().mapNotNull { rawItem ->
        val map = rawItem.asMap()
        val name = map["name"].asString().trim()
        if (name.isBlank()) {
            null
        } else {
            ModifyConfigItem(
                id = map["id"].asInt(),
                name = name,
                toggle = map["toggle"].asBoolean(false),
                order = map["order"].asInt()
            )
        }
    }
}

private fun parseMode(value: Any?): ShareModifyConfigMode {
    // Only an exact match, after trimming, with the Pricetag value selects Pricetag. Anything
    // else, including a missing value, means Poster.
    return if (value.asString().trim() == ShareModifyConfigMode.Pricetag.value) {
        ShareModifyConfigMode.Pricetag
    } else {
        ShareModifyConfigMode.Poster
    }
}

/**
 * Same shape as the result map built in saveAndBack: mode, configList with id, name, toggle and
 * order, and selectedCount.
 */
private fun buildResultJson(mode: ShareModifyConfigMode, configList: List<ModifyConfigItem>): JSONObject {
    val arr = JSONArray()
    configList.forEach { item ->
        arr.put(
            JSONObject()
                .put("id", item.id)
                .put("name", item.name)
                .put("toggle", item.toggle)
                .put("order", item.order)
        )
    }
    return JSONObject()
        .put("mode", mode.value)
        .put("configList", arr)
        .put("selectedCount", configList.size)
}

private fun ModifyConfigItem.toMap(): Map<String, Any> {
    return mapOf(
        "id" to id,
        "name" to name,
        "toggle" to toggle,
        "order" to order
    )
}

/**
 * Either callback, both, or neither may be present in params. Each one present is called with the
 * same result map, and a missing or non-function value is ignored.
 */
private fun notifyConfigResult(params: Map<String, Any?>, result: Map<String, Any?>) {
    (params["onResult"] as? ((Map<String, Any?>) -> Unit))?.invoke(result)
    (params["onSave"] as? ((Map<String, Any?>) -> Unit))?.invoke(result)
}

/**
 * Map keys are turned into strings with toString. A JSON object string is parsed, while a blank or
 * unparsable string, or any other type, gives an empty map.
 */
private fun Any?.asMap(): Map<String, Any?> {
    return when (this) {
        is Map<*, *> -> this.mapKeys { it.key.toString() }
        is JSONObject -> jsonObjectToMap(this)
        is String -> {
            val raw = trim()
            if (raw.isBlank()) {
                emptyMap()
            } else {
                runCatching { jsonObjectToMap(JSONObject(raw)) }.getOrDefault(emptyMap())
            }
        }
        else -> emptyMap()
    }
}

/**
 * Same rules as asMap for arrays: a List passes through unchanged, a JSONArray or JSON array
 * string is converted, and everything else gives an empty list.
 */
private fun Any?.asAnyList(): List<Any?> {
    return when (this) {
        is List<*> -> this
        is JSONArray -> jsonArrayToList(this)
        is String -> {
            val raw = trim()
            if (raw.isBlank()) {
                emptyList()
            } else {
                runCatching { jsonArrayToList(JSONArray(raw)) }.getOrDefault(emptyList())
            }
        }
        else -> emptyList()
    }
}

private fun jsonObjectToMap(json: JSONObject): Map<String, Any?> {
    // linkedMapOf keeps the JSON key order. Nested JSONObject or JSONArray values are not
    // converted here; asMap and asAnyList handle them when they are read.
    val out = linkedMapOf<String, Any?>()
    val keyItems = json.keys()
    while (keyItems.hasNext()) {
        val key = keyItems.next()
        out[key] = normalizeJsonValue(json.opt(key))
    }
    return out
}

/**
 * Index-based copy. Only JSONObject.NULL is rewritten, so nested structures stay as JSON types.
 */
private fun jsonArrayToList(array: JSONArray): List<Any?> {
    return (0 until array.length()).map { index ->
        normalizeJsonValue(array.opt(index))
    }
}

// JSONObject.NULL 转为 null，其余值原样返回
private fun normalizeJsonValue(value: Any?): Any? {
    return if (value == JSONObject.NULL) null else value
}

/**
 * Numbers are truncated (3.9 becomes 3), strings are trimmed before parsing, and booleans become 1
 * or 0. The default is used only for null, other types or unparsable strings.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * A string counts as true only for the listed words, compared after trimming and lowercasing
 * ("YES" gives true). Any other string, such as "no", gives false rather than the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> this.trim().lowercase() in setOf("true", "1", "yes", "是")
        else -> defaultValue
    }
}

/**
 * Numbers and booleans are stringified. Maps, lists, JSON containers and null all give the
 * default, so a nested object never shows up as a name.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}
