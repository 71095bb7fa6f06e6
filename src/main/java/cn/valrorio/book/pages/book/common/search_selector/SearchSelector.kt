/*
 * Builds a full-screen picker that lists choices passed in route parameters and reports the tapped
 * one to an event name. A launched effect unwraps and normalizes the params, then splits them into
 * a title, tip, key config, current value and either object rows or plain string rows. A second
 * effect scrolls to the current value whenever those inputs change. A tap goes through
 * selectAndBack, which locks further taps, records the value, and after a short delay fires a
 * sticky event with the payload before calling onBack. The private helpers below turn JSONObject,
 * JSONArray, Kotlin collections, JSON text or arbitrary objects into plain maps, lists and strings
 * so the page logic never handles org.json types.
 */
package cn.valrorio.book.pages.book.common.search_selector

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * SearchSelector 入口组件。
 */
@Composable
fun SearchSelector(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    // Passes everything through unchanged, so this name, SearchSelectorPage and
    // CommonSearchSelectorPageBuilder all render the same page.
    BookCommonSearchSelectorSearchSelectorPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
    )
}

/**
 * SearchSelectorPage 入口组件，委托给 BookCommonSearchSelectorSearchSelectorPage。
 */
@Composable
fun SearchSelectorPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    BookCommonSearchSelectorSearchSelectorPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
    )
}

/**
 * CommonSearchSelectorPageBuilder 入口组件，委托给 BookCommonSearchSelectorSearchSelectorPage。
 */
@Composable
fun CommonSearchSelectorPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    BookCommonSearchSelectorSearchSelectorPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
    )
}

/**
 * 通用搜索选择页，上层页面通过路由参数传入列表与回调事件名。
 */
@Composable
fun BookCommonSearchSelectorSearchSelectorPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("CommonSearchSelector") }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val screenConfiguration = LocalConfiguration.current
    // Wrapping onBack lets both the launched effect and the delayed coroutine in selectAndBack
    // call the newest lambda, even if the caller supplies a different one after those started.
    val latestOnBack = rememberUpdatedState(onBack)

    // This is 20 percent of the screen height, e.g. 800 dp gives 160 dp, and it is used only as
    // the height of the spacer at the end of the list.
    val topPadding = ((screenConfiguration.screenHeightDp * 0.2f)).toInt().coerceAtLeast(0).dp

    // All of these hold empty defaults until the first launched effect fills them, so the first
    // frame shows an empty title and no rows.
    var title by remember { mutableStateOf("") }
    var callbackId by remember { mutableStateOf("") }
    var tip by remember { mutableStateOf("") }
    var keyConfig by remember { mutableStateOf(SearchSelectorKeyConfig()) }
    var currentValue by remember { mutableStateOf("") }
    var stringItems by remember { mutableStateOf<List<String>>(emptyList()) }
    var objectItems by remember { mutableStateOf<List<SearchSelectorObjectItem>>(emptyList()) }
    var isObjectList by remember { mutableStateOf(false) }
    // Once set to true this is never cleared, so only the first tap on this page instance counts.
    var isSelecting by remember { mutableStateOf(false) }

    // Runs again whenever params compares unequal to its previous value. Both failure paths show
    // the same toast and leave the page without touching any state.
    LaunchedEffect(params) {
        val normalizedParams = unwrapRouteParams(params)
        // An empty map also arrives here when a wrapper key such as params holds an empty map,
        // because unwrapRouteParams accepts any non-null map.
        if (normalizedParams.isEmpty()) {
            logger.error("[CommonSearchSelector] invalid route params", "")
            Uni.showFailToast("参数错误")
            latestOnBack.value()
            return@LaunchedEffect
        }

        val routeState = toSearchSelectorRouteState(normalizedParams)
        if (routeState.stringItems.isEmpty() && routeState.objectItems.isEmpty()) {
            logger.info(
                "[ItemFlow][ProjectSelect][Selector] init title=${routeState.title} callbackId=${routeState.callbackId} list invalid",
            )
            Uni.showFailToast("参数错误")
            latestOnBack.value()
            return@LaunchedEffect
        }

        title = routeState.title
        callbackId = routeState.callbackId
        tip = routeState.tip
        keyConfig = routeState.keyConfig
        currentValue = routeState.currentValue
        stringItems = routeState.stringItems
        objectItems = routeState.objectItems
        isObjectList = routeState.isObjectList

        logger.info(
            "[ItemFlow][ProjectSelect][Selector] init title=${routeState.title} callbackId=${routeState.callbackId} isObjList=${routeState.isObjectList} listSize=${if (routeState.isObjectList) routeState.objectItems.size else routeState.stringItems.size} curItem=${routeState.currentValue}",
        )
    }

    // Inputs that match no row give index -1, which is clamped to 0, so the list scrolls to the
    // top. For example, currentValue "B" in ["A","B","C"] scrolls to index 1. The effect also runs
    // again when a tap changes currentValue.
    LaunchedEffect(callbackId, currentValue, stringItems, objectItems, keyConfig, isObjectList) {
        if (stringItems.isEmpty() && objectItems.isEmpty()) return@LaunchedEffect

        val targetIndex = if (isObjectList) {
            objectItems.indexOfFirst { item -> item.value(keyConfig) == currentValue }
        } else {
            stringItems.indexOf(currentValue)
        }

        listState.scrollToItem(targetIndex.coerceAtLeast(0))
    }

    // 记录选中值，延迟后通过粘性事件回传结果并返回上一页
    fun selectAndBack(payload: Any?, name: String, value: String) {
        if (isSelecting) return
        isSelecting = true
        // A blank value falls back to the name. Both callers pass the same string for name and
        // value, so the fallback only decides the blank case.
        currentValue = value.ifBlank { name }
        logger.info(
            "[ItemFlow][ProjectSelect][Selector] select click title=" +
                "$title callbackId=$callbackId selectedName=$name selectedValue=$value",
        )
        scope.launch {
            // currentValue is set before this pause, so the tapped row can be drawn highlighted
            // before the event fires and the page closes.
            delay(100)
            // With no event name the page still navigates back, but no result is delivered.
            if (callbackId.isNotBlank()) {
                logger.info("[ItemFlow][ProjectSelect][Selector] trigger callback callbackId=$callbackId")
                EventUtil.fireSticky(callbackId, payload)
            }
            logger.info("[ItemFlow][ProjectSelect][Selector] navBack title=$title")
            latestOnBack.value()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        // This reads the lambda held at composition time. If onBack changes, the bar gets the new
        // one on the next recomposition.
        NavBar(
            title = title,
            onBackClick = latestOnBack.value,
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
            state = listState,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each object row uses item.value(keyConfig) as its label, its selection test and the
            // recorded value. The payload is item.raw when non-null, otherwise the item itself.
            if (isObjectList) {
                itemsIndexed(
                    items = objectItems,
                    key = { index, item -> "object_${index}_${item.value(keyConfig)}" },
                ) { _, item ->
                    val value = item.value(keyConfig)
                    SearchSelectorRow(
                        title = value,
                        selected = (currentValue == value),
                        onClick = {
                            selectAndBack(item.raw ?: item, value, value)
                        },
                    )
                }
            } else {
                // The index is part of each key so duplicate entries get distinct keys, e.g.
                // ["A","A"] gives string_0_A and string_1_A.
                itemsIndexed(
                    items = stringItems,
                    key = { index, item -> "string_${index}_$item" },
                ) { _, item ->
                    SearchSelectorRow(
                        title = item,
                        selected = (currentValue == item),
                        onClick = {
                            selectAndBack(item, item, item)
                        },
                    )
                }
            }

            // The tip is placed after every option row, just before the bottom spacer.
            if (tip.isNotBlank()) {
                item(key = "tip") {
                    Text(
                        text = tip,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 15.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            item(key = "bottom_spacing") {
                Spacer(Modifier.height(topPadding))
            }
        }
    }
}

/**
 * 单行选项，选中时高亮并显示勾选图标。
 */
@Composable
internal fun SearchSelectorRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The pressed state drives a custom background colour, and indication = null turns off the
    // default click feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (pressed) colorResource(R.color.color_pressed)
                else colorResource(R.color.color_FFFFFF),
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 20.dp, end = 16.dp),
                color = colorResource(if (selected) R.color.color_C40000 else R.color.color_454545),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The check icon appears only on the selected row, with 60 dp of space after it.
            if (selected) {
                Image(
                    painter = painterResource(R.drawable.check),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 60.dp)
                        .size(20.dp),
                )
            }
        }
        HorizontalDivider(
            modifier =Modifier,
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}

/**
 * Object rows take priority. The list is parsed as strings only when no element converts to a map.
 * The event name comes from event, or from callbackId when event is blank. For example, {event:"",
 * callbackId:"pick"} gives "pick".
 */
private fun toSearchSelectorRouteState(map: Map<String, Any?>): SearchSelectorRouteState {
    val keyConfig = toKeyConfig(asMap(map["key"]))
    val listValue = map["list"]
    val objectItems = asObjectItems(listValue)
    val isObjectList = objectItems.isNotEmpty()
    val stringItems = if (isObjectList) emptyList() else asStringList(listValue)
    val currentValue = if (isObjectList) {
        resolveObjectCurrentValue(map["value"], keyConfig)
    } else {
        asString(map["value"])
    }

    return SearchSelectorRouteState(
        title = asString(map["title"]),
        callbackId = asString(map["event"]).ifBlank { asString(map["callbackId"]) },
        tip = asString(map["tip"]),
        keyConfig = keyConfig,
        currentValue = currentValue,
        stringItems = stringItems,
        objectItems = objectItems,
        isObjectList = isObjectList,
    )
}

/**
 * When no key map is given, both the name and value fields become empty strings.
 */
private fun toKeyConfig(raw: Map<String, Any?>?): SearchSelectorKeyConfig {
    val map = raw ?: emptyMap()
    return SearchSelectorKeyConfig(
        name = asString(map["name"]),
        value = asString(map["value"]),
    )
}

/**
 * With a configured value field and a value that converts to a map, that field is read. For
 * example, key value "id" with {"id":7} gives "7". A map without that field gives "". Anything
 * else goes straight to asString.
 */
private fun resolveObjectCurrentValue(
    value: Any?,
    keyConfig: SearchSelectorKeyConfig,
): String {
    if (keyConfig.value.isNotBlank()) {
        asMap(value)?.let { v ->
            return asString(v[keyConfig.value])
        }
    }

    return asString(value)
}

/**
 * 依次尝试 params、param、data 中可解析为 Map 的值，都没有时返回原参数。
 */
private fun unwrapRouteParams(params: Map<String, Any?>): Map<String, Any?> {
    // Because asMap parses strings, a wrapper key holding JSON object text also counts as a match.
    return asMap(params["params"])
        ?: asMap(params["param"])
        ?: asMap(params["data"])
        ?: params
}

/**
 * Elements that do not convert to a map are dropped, so a list of plain strings gives an empty
 * result, and the caller then falls back to asStringList. JSON text that fails to parse also gives
 * an empty list.
 */
private fun asObjectItems(value: Any?): List<SearchSelectorObjectItem> {
    if (value == null || value == JSONObject.NULL) return emptyList()

    return when (value) {
        is JSONArray -> toListValue(value).mapNotNull { element -> asMap(element)?.let { map -> SearchSelectorObjectItem(map) } }
        is Collection<*> -> value.mapNotNull { element -> asMap(element)?.let { map -> SearchSelectorObjectItem(map) } }
        is Array<*> -> value.mapNotNull { element -> asMap(element)?.let { map -> SearchSelectorObjectItem(map) } }
        is String -> {
            val raw = value.trim()
            if (raw.isBlank()) return emptyList()
            runCatching {
                val json = JSONArray(raw)
                toListValue(json).mapNotNull { element -> asMap(element)?.let { map -> SearchSelectorObjectItem(map) } }
            }.getOrDefault(emptyList())
        }
        else -> emptyList()
    }
}

/**
 * Text that is not a JSON array becomes a single option, e.g. "A,B" gives ["A,B"], while "[1,2]"
 * gives ["1","2"]. Elements that are maps or lists turn into "" through asString.
 */
private fun asStringList(value: Any?): List<String> {
    if (value == null || value == JSONObject.NULL) return emptyList()

    return when (value) {
        is JSONArray -> toListValue(value).map(::asString)
        is Collection<*> -> value.map(::asString)
        is Array<*> -> value.map(::asString)
        is String -> {
            val raw = value.trim()
            if (raw.isBlank()) return emptyList()
            runCatching {
                val json = JSONArray(raw)
                toListValue(json).map(::asString)
            }.getOrElse {
                listOf(raw)
            }
        }
        else -> emptyList()
    }
}

/**
 * Keys of a Kotlin map are stringified and each value passes through toJsonValue. Text converts
 * only when it parses as a JSON object. Numbers, booleans and other character sequences give null.
 * Any other object is read field by field through reflection.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) return null

    return when (value) {
        is JSONObject -> toMapValue(value)
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to toJsonValue(v) }
        is String -> runCatching { toMapValue(JSONObject(value)) }.getOrNull()
        is Number, is Boolean, is CharSequence -> null
        else -> toFieldMap(value)
    }
}

/**
 * Only strings, numbers and booleans produce text, e.g. 3.0 gives "3.0". Null, JSONObject.NULL,
 * maps, lists and all other types give defaultValue.
 */
internal fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * The result is a LinkedHashMap, so entries keep the order in which keys() returned them. Nested
 * values are converted recursively.
 */
private fun toMapValue(json: JSONObject): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = toJsonValue(json.opt(key))
    }
    return map
}

/**
 * Builds a list of exactly json.length() entries, each converted with toJsonValue.
 */
private fun toListValue(json: JSONArray): List<Any?> {
    return List(json.length()) { index ->
        toJsonValue(json.opt(index))
    }
}

/**
 * JSONObject.NULL becomes a real null and nested JSON containers become maps and lists. All other
 * values are returned unchanged.
 */
private fun toJsonValue(value: Any?): Any? {
    return when (value) {
        JSONObject.NULL -> null
        is JSONObject -> toMapValue(value)
        is JSONArray -> toListValue(value)
        else -> value
    }
}

/**
 * Reads only fields declared on the runtime class itself, skipping static, synthetic and Companion
 * fields. It returns null when none remain. A field that throws when read is left out of the map
 * without any error.
 */
private fun toFieldMap(value: Any): Map<String, Any?>? {
    val fields = value.javaClass.declaredFields
        .filter { field ->
            !field.isSynthetic && !java.lang.reflect.Modifier.isStatic(field.modifiers) && field.name != "Companion"
        }
        .takeIf { it.isNotEmpty() }
        ?: return null

    val out = mutableMapOf<String, Any?>()
    fields.forEach { field ->
        runCatching {
            field.isAccessible = true
            out[field.name] = toJsonValue(field.get(value))
        }
    }
    return out
}
