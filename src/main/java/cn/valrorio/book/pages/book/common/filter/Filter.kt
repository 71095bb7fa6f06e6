/*
 * Shows a two-column vehicle filter page, with section tabs on the left and each section's options
 * on the right. The whole selection is held as one CommonFilterState in a MutableState. That state
 * is first normalised from params["param"] by toCommonFilterState. Chip taps then go through
 * selectOption, which uses isSelected to decide toggling and defaults. Location and brand are
 * picked on other pages, whose results come back through EventUtil subscriptions that the page
 * removes on dispose. Confirming closes the page and fires the full state, via toRouteMap, as a
 * sticky event under the caller's event name. asRecord, asNames and text accept both Kotlin maps
 * and lists and org.json objects, so callers may pass either form.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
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

/**
 * These names are handed to the picker pages as their event argument and are also the names this
 * page subscribes to, so each picker's result reaches the matching handler.
 */
private const val LOCATION_EVENT = "filter.location"
private const val BRAND_EVENT = "filter.brand"

/** 分组标题与筛选字段，顺序即页面显示顺序。 */
private val filterSectionKeys = linkedMapOf(
    "价格" to "priceRate",
    "排序" to "sort",
    "排量" to "displacement",
    "类型" to "cartype",
    "车龄" to "carAge",
    "公里数" to "vehicleMileage",
    "变速箱" to "gearbox",
    "座位数" to "zuowei",
    "车牌归属地" to "location",
    "全部车辆" to "carport",
    "内饰颜色" to "innerColor",
    "品牌车系" to "brand",
    "外观颜色" to "outColor",
    "排放标准" to "environmentalStandard",
    "燃料类型" to "fuel",
    "驱动方式" to "driveMode",
)

/** 多选的分组；其余选项分组为单选，再点一次已选项回到不限。 */
private val multiChoiceKeys = setOf("cartype", "zuowei", "innerColor", "outColor", "environmentalStandard", "fuel", "driveMode")

/**
 * 车源筛选页：左侧为分组，右侧为各分组的选项。选项取自调用方传来的 condition（没有选项的分组不显示），
 * 当前选择取自 param；车牌归属地、品牌车系跳到各自的选择页。确定后把整份筛选（CommonFilterState）回传到 event。
 */
@Composable
fun BookCommonFilterFilterPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Coroutine scope for the list scroll animations started from tab clicks.
    val scope = rememberCoroutineScope()
    val currentOnBack by rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // If the event name is blank, confirming only closes the page.
    val event = params["event"]?.toString().orEmpty()
    // Both the condition and the filter are keyed on params, so new params discard local edits and
    // re-read the caller's data.
    val condition = remember(params) { mutableStateOf(params["condition"].asRecord()) }
    val filter = remember(params) { mutableStateOf(params["param"].asRecord().toCommonFilterState()) }
    // Each subscription id is kept so that onDispose can remove exactly that listener.
    val locationSubscriptionId = remember { mutableStateOf<String?>(null) }
    val brandSubscriptionId = remember { mutableStateOf<String?>(null) }
    val rightListState = rememberLazyListState()
    // The highlighted tab changes only on a tab click or through the initial focus below, not when
    // the right list is scrolled by hand.
    val activeIndex = remember { mutableIntStateOf(0) }

    // Location and brand always appear. Any other section appears only if the condition yields at
    // least one option name for its key. The map's insertion order is kept, so both columns list
    // the sections in the same order.
    val sections = filterSectionKeys.filter { (_, key) ->
        key == "location" || key == "brand" || condition.value[key].asNames().isNotEmpty()
    }.keys.toList()

    // The list is compared by value, so this runs once per distinct set of visible titles.
    LaunchedEffect(sections) {
        // 从列表页的某个标签进入时，直接定位到对应分组
        val focus = sections.indexOf(params["focus"]?.toString().orEmpty())
        // indexOf returns -1 for an unknown or absent focus title. Index 0 is skipped because it
        // is already active and the list already starts at the top.
        if (focus > 0) {
            activeIndex.intValue = focus
            // Tab index and right-list item index match because each section is exactly one item
            // in both lists.
            rightListState.scrollToItem(focus)
        }
    }

    DisposableEffect(Unit) {
        // A map result uses city, then province, then name, and anything else is turned into a
        // string. "全国" is stored as "" and is shown as "全国" again at display time.
        locationSubscriptionId.value = EventUtil.on(LOCATION_EVENT) { data ->
            val location = when (data) {
                is Map<*, *> -> (data["city"] ?: data["province"] ?: data["name"])?.toString().orEmpty()
                else -> data?.toString().orEmpty()
            }
            filter.value = filter.value.copy(location = if (location == "全国") "" else location)
        }
        // The picker's result replaces the whole brand list with one entry. A result with both
        // brand name and id blank clears the list instead.
        brandSubscriptionId.value = EventUtil.on(BRAND_EVENT) { data ->
            val brand = data.asRecord().toFilterBrandInfo()
            filter.value = filter.value.copy(brand = if (brand.carBrandId.isBlank() && brand.brand.isBlank()) emptyList() else listOf(brand))
        }
        // Both listeners are removed when the page leaves composition, so later events are not
        // written into a discarded state.
        onDispose {
            locationSubscriptionId.value?.let { EventUtil.off(LOCATION_EVENT, it) }
            brandSubscriptionId.value?.let { EventUtil.off(BRAND_EVENT, it) }
        }
    }

    // Only the location and brand sections navigate. Chip sections are never routed here, and any
    // other title does nothing.
    fun onSectionClick(title: String) {
        Uni.hideKeyboard()
        when (filterSectionKeys[title]) {
            "location" -> latestOnNavigate.value("pages/common/location/location", mapOf("event" to LOCATION_EVENT, "location" to filter.value.location))
            "brand" -> latestOnNavigate.value(
                "pages/common/carsystem/carsystem",
                mapOf("level" to 2, "event" to BRAND_EVENT, "carType" to params["carType"]?.toString().orEmpty()),
            )
        }
    }

    // The page is closed first, and the event is fired afterwards. Because the event is sticky,
    // the screen receiving it gets the full state even though this page is already gone.
    fun onSure() {
        currentOnBack()
        if (event.isNotBlank()) EventUtil.fireSticky(event, filter.value.toRouteMap())
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // Reset puts the state back to CommonFilterState defaults and keeps the page open. The
        // chosen section set does not change, since it depends only on the condition.
        NavBar(
            title = "筛选",
            onBackClick = currentOnBack,
            rightText = "重置",
            onRightClick = { filter.value = CommonFilterState() },
        )
        Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
            LazyColumn(
                modifier = Modifier
                    .width(90.dp)
                    .fillMaxHeight()
                    .background(colorResource(R.color.color_F5F5F5))
            ) {
                // Titles double as keys, which holds because the section titles are distinct map
                // keys.
                items(
                    count = sections.size,
                    key = BookCommonFilterLeftItemKey({ _, title -> title }, sections),
                    contentType = BookCommonFilterLeftItemContentType(sections),
                ) { index ->
                    FilterLeftTab(
                        label = sections[index],
                        selected = index == activeIndex.intValue,
                        onClick = {
                            activeIndex.intValue = index
                            scope.launch { rightListState.animateScrollToItem(index) }
                        },
                    )
                }
            }
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(colorResource(R.color.color_FFFFFF)),
                state = rightListState
            ) {
                // The right list carries rightListState, which lets both the tab clicks and the
                // focus effect scroll it.
                items(
                    count = sections.size,
                    key = ItemsIndexedKeyFunction({ _, title -> title.toString() }, sections),
                    contentType = ItemsIndexedNullFunction(sections),
                ) { index ->
                    val title = sections[index]
                    // getValue cannot miss here, because every section title comes from the map's
                    // own keys.
                    val key = filterSectionKeys.getValue(title)
                    when (key) {
                        "location" -> FilterSelectorSection(title, filter.value.location.ifBlank { "全国" }) { onSectionClick(title) }
                        "brand" -> FilterSelectorSection(
                            title,
                            filter.value.brand.joinToString(" ") { "${it.brand} ${it.series}".trim() }.ifBlank { "不限制品牌" },
                        ) { onSectionClick(title) }
                        else -> FilterOptionSection(
                            title = title,
                            options = condition.value[key].asNames().map { ChipItem(it, isSelected(filter, key, it)) },
                            onSelect = { option -> selectOption(filter, key, option) },
                        )
                    }
                }
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .padding(horizontal = 15.dp, vertical = 6.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable { onSure() },
                contentAlignment = Alignment.Center
            ) {
                Text(text = "确定", color = colorResource(R.color.color_FFFFFF), fontSize = getDisplayService().getFontSize(16f).sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** 单选字段未选时的默认值：价格、公里数存空串并显示为“不限”。 */
private fun isSelected(filter: MutableState<CommonFilterState>, key: String, option: String): Boolean {
    // Single-choice fields store a neutral value that differs from the chip label, so it is mapped
    // back here. For example, priceRate "" matches the "不限" chip, carAge "全部" also matches "不限",
    // and carport "" matches "全部". Multi-choice fields match by list membership.
    val state = filter.value
    return when (key) {
        "priceRate" -> state.priceRate.ifBlank { "不限" } == option
        "vehicleMileage" -> VehicleMileageMatch(filter)(option)
        "displacement" -> DisplacementMatch(filter)(option)
        "gearbox" -> state.gearbox == option
        "carAge" -> (if (state.carAge == "全部") "不限" else state.carAge) == option
        "carport" -> state.carport.ifBlank { "全部" } == option
        "sort" -> state.sort == option
        "cartype" -> option in state.cartype
        "zuowei" -> option in state.zuowei
        "innerColor" -> option in state.innerColor
        "outColor" -> option in state.outColor
        "environmentalStandard" -> option in state.environmentalStandard
        "fuel" -> option in state.fuel
        "driveMode" -> option in state.driveMode
        else -> false
    }
}

private fun selectOption(filter: MutableState<CommonFilterState>, key: String, option: String) {
    // The state is read once, so both the toggle decision and the copy work from the same
    // snapshot.
    val state = filter.value
    if (key in multiChoiceKeys) {
        // The else branch stands for driveMode, which is correct only because the key is known to
        // be in multiChoiceKeys.
        val current = when (key) {
            "cartype" -> state.cartype
            "zuowei" -> state.zuowei
            "innerColor" -> state.innerColor
            "outColor" -> state.outColor
            "environmentalStandard" -> state.environmentalStandard
            "fuel" -> state.fuel
            else -> state.driveMode
        }
        // “不限”清空该组；类型最多选 3 项
        val next = when {
            // "不限" or "全部" clears the group. Tapping an option already chosen removes it. For
            // example, cartype [A, B, C] with a tap on A gives [B, C], while a tap on D shows the
            // toast and leaves the state unchanged.
            option == "不限" || option == "全部" -> emptyList()
            option in current -> current - option
            key == "cartype" && current.size >= 3 -> {
                Uni.showToast("最多选择3项")
                return
            }
            else -> current + option
        }
        filter.value = when (key) {
            "cartype" -> state.copy(cartype = next)
            "zuowei" -> state.copy(zuowei = next)
            "innerColor" -> state.copy(innerColor = next)
            "outColor" -> state.copy(outColor = next)
            "environmentalStandard" -> state.copy(environmentalStandard = next)
            "fuel" -> state.copy(fuel = next)
            else -> state.copy(driveMode = next)
        }
        return
    }
    // again is computed from the state before the change, so tapping the chip that is already
    // chosen turns it off.
    val again = isSelected(filter, key, option)
    // Turning a field off writes that field's neutral value. priceRate and vehicleMileage use "",
    // displacement and gearbox use "不限", and carAge and carport use "全部". For example, tapping the
    // price chip that is already selected stores "", which isSelected then shows as "不限". sort has
    // no off state and always takes the tapped option.
    filter.value = when (key) {
        "priceRate" -> state.copy(priceRate = if (again || option == "不限") "" else option)
        "vehicleMileage" -> state.copy(vehicleMileage = if (again || option == "不限") "" else option)
        "displacement" -> state.copy(displacement = if (again) "不限" else option)
        "gearbox" -> state.copy(gearbox = if (again) "不限" else option)
        "carAge" -> state.copy(carAge = if (again || option == "不限") "全部" else option)
        "carport" -> state.copy(carport = if (again) "全部" else option)
        else -> state.copy(sort = option)
    }
}

@Composable
private fun FilterLeftTab(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected tab takes the white of the right panel, while the other tabs keep the grey
    // column colour.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(if (selected) R.color.color_FFFFFF else R.color.color_F5F5F5))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            text = label,
            color = colorResource(if (selected) R.color.color_C40000 else R.color.color_454545),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1
        )
    }
}

@Composable
private fun FilterSelectorSection(title: String, text: String, onClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The whole title row is clickable and opens the picker. The current value is shown in one
        // line and cut with an ellipsis.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = title, color = colorResource(R.color.color_333333), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold)
            Text(
                text = text,
                modifier = Modifier.weight(1f).padding(start = 15.dp),
                color = colorResource(R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        FilterDivider()
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilterOptionSection(title: String, options: List<ChipItem>, onSelect: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 15.dp, top = 12.dp, bottom = 8.dp),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
        // Chips wrap onto new lines with 8dp gaps in both directions.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            options.forEach { chip ->
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(colorResource(if (chip.selected) R.color.color_C40000 else R.color.color_F5F5F5))
                        .clickable { onSelect(chip.name) }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = chip.name,
                        color = colorResource(if (chip.selected) R.color.color_FFFFFF else R.color.color_454545),
                        fontSize = getDisplayService().getFontSize(13f).sp
                    )
                }
            }
        }
        FilterDivider()
    }
}

@Composable
private fun FilterDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(colorResource(R.color.color_DCDCDC))
    )
}

/**
 * Map keys are turned into strings and JSONObject values are read with opt. Any other input,
 * including null, gives an empty map, so a missing condition leaves only the location and brand
 * sections.
 */
private fun Any?.asRecord(): Map<String, Any?> = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> keys().asSequence().associateWith { opt(it) }
    else -> emptyMap()
}

/** 选项可为字符串，或带 name / label 的对象。 */
private fun Any?.asNames(): List<String> {
    // Accepts a Kotlin list or a JSONArray. Any other value gives no names.
    val list: List<Any?> = when (this) {
        is List<*> -> this
        is JSONArray -> (0 until length()).map { opt(it) }
        else -> emptyList()
    }
    // Names are trimmed, blank or unusable entries are dropped, and duplicates keep their first
    // position. For example, [" 红 ", "红", ""] gives ["红"].
    return list.mapNotNull { item ->
        when (item) {
            is String -> item
            is Map<*, *> -> (item["name"] ?: item["label"])?.toString()
            is JSONObject -> item.optString("name").ifBlank { item.optString("label") }
            else -> null
        }?.trim()?.takeIf { it.isNotBlank() }
    }.distinct()
}

/**
 * Returns the trimmed value. Null, JSONObject.NULL and blank text all fall back to default.
 */
private fun Map<String, Any?>.text(key: String, default: String): String =
    this[key]?.takeIf { it != JSONObject.NULL }?.toString()?.trim()?.ifBlank { null } ?: default

/**
 * Missing brand fields become empty strings, which the brand handlers use to tell an empty pick
 * apart.
 */
private fun Map<String, Any?>.toFilterBrandInfo(): FilterBrandInfo = FilterBrandInfo(
    brand = text("brand", ""),
    carBrandId = text("carBrandId", ""),
    series = text("series", ""),
    carSeriesId = text("carSeriesId", ""),
)

/** 调用方的 param 里 “全部 / 不限” 等写法各异，按 CommonFilterState 的默认值收拢。 */
private fun Map<String, Any?>.toCommonFilterState(): CommonFilterState {
    val defaults = CommonFilterState()
    // Brand may arrive as a list or a JSONArray. Entries with neither a brand name nor a brand id
    // are dropped.
    val brandList = when (val brand = this["brand"]) {
        is List<*>, is JSONArray -> (if (brand is JSONArray) (0 until brand.length()).map { brand.opt(it) } else brand as List<*>)
            .map { it.asRecord().toFilterBrandInfo() }
        else -> emptyList()
    }.filter { it.brand.isNotBlank() || it.carBrandId.isNotBlank() }
    // single maps the caller's neutral spellings onto the state's own default. For example,
    // location "全国" becomes "", and gearbox "全部" becomes defaults.gearbox.
    fun single(key: String, default: String, vararg neutral: String) = text(key, default).let { if (it in neutral) default else it }
    // sort goes through text without a neutral list, so any non-blank value is kept as given.
    // markets is carried through even though this page shows no section for it.
    return CommonFilterState(
        location = single("location", "", "全国", "全部"),
        brand = brandList,
        priceRate = single("priceRate", "", "不限", "全部"),
        vehicleMileage = single("vehicleMileage", "", "不限", "全部"),
        gearbox = single("gearbox", defaults.gearbox, "全部"),
        outColor = this["outColor"].asNames(),
        innerColor = this["innerColor"].asNames(),
        environmentalStandard = this["environmentalStandard"].asNames(),
        fuel = this["fuel"].asNames(),
        cartype = this["cartype"].asNames(),
        driveMode = this["driveMode"].asNames(),
        zuowei = this["zuowei"].asNames(),
        carAge = single("carAge", defaults.carAge, "不限"),
        displacement = single("displacement", defaults.displacement, "全部"),
        carport = single("carport", defaults.carport, "不限"),
        sort = text("sort", defaults.sort),
        markets = this["markets"].asNames(),
    )
}
