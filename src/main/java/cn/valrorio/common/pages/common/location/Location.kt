package cn.valrorio.common.pages.common.location

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.constants.LicenseLocationData
import cn.valrorio.common.constants.LocationCity
import cn.valrorio.common.constants.LocationData
import cn.valrorio.common.constants.LocationProvince
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Height in dp of one letter of the index column. */
internal const val IndexItemHeight = 18

private const val NATIONWIDE = "全国"

private const val ALL_CITIES = "全部城市"

// The page's own storage key for the recently picked places (no other file names one).
private const val HISTORY_STORAGE_KEY = "common-location-history"

private const val HISTORY_MAX_SIZE = 6

/**
 * 省市选择页: picks a province (or 全国) and one of its cities, then posts {province, city} to the
 * caller's event and closes.
 */
@Composable
fun CommonLocationPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val pageParams = remember(params) { params.toCommonLocationParams() }
    val pageBg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val borderColor = colorResource(R.color.color_DCDCDC)
    val textMain = colorResource(R.color.color_333333)
    val textLight = colorResource(R.color.color_8B8B8B)

    val currentProvinceLabel = remember {
        mutableStateOf(if (pageParams.hasInitialLocation) pageParams.location.province else "")
    }
    val oldKeywordList = remember { mutableStateOf(readHistory(context)) }
    val cityList = remember { mutableStateOf(emptyList<LocationCity>()) }
    val openCity = remember { mutableStateOf(false) }
    val provinceListState = rememberLazyListState()
    val cityListState = rememberLazyListState()
    val groups = remember { locationGroups() }
    val clearHistoryAction = remember(context) { ClearHistoryAction(context, oldKeywordList) }
    val onCityClick = remember(context, pageParams, onBack) {
        CitySelectHandler(currentProvinceLabel, context, oldKeywordList, pageParams, onBack)
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
        NavBar(title = "选择地区", onBackClick = onBack)
        Box(modifier = Modifier.fillMaxSize()) {
            LazyColumn(state = provinceListState, modifier = Modifier.fillMaxSize()) {
                if (oldKeywordList.value.isNotEmpty()) {
                    item {
                        HistorySection(
                            history = oldKeywordList.value,
                            cardBg = cardBg,
                            textMain = textMain,
                            textLight = textLight,
                            onClear = clearHistoryAction,
                            onPick = { picked ->
                                currentProvinceLabel.value = picked.province
                                onCityClick(LocationCity("", picked.city))
                            }
                        )
                    }
                }
                if (!pageParams.hideNationwide) {
                    item {
                        val nationwide = remember { LocationProvince("", "", NATIONWIDE, emptyList()) }
                        ProvinceRow(
                            prov = nationwide,
                            isSelected = false,
                            cardBg = cardBg,
                            borderColor = borderColor,
                            textMain = textMain,
                            onClick = OpenProvinceAction(
                                nationwide, scope, currentProvinceLabel, context, oldKeywordList, pageParams,
                                onBack, cityList, openCity, cityListState
                            )
                        )
                    }
                }
                groups.forEach { group ->
                    item {
                        Text(
                            group.letter,
                            modifier = Modifier.padding(start = 15.dp, top = 6.dp, bottom = 6.dp),
                            color = textLight,
                            fontSize = getDisplayService().getFontSize(13f).sp
                        )
                    }
                    items(group.list) { prov ->
                        ProvinceRow(
                            prov = prov,
                            isSelected = prov.label == currentProvinceLabel.value,
                            cardBg = cardBg,
                            borderColor = borderColor,
                            textMain = textMain,
                            onClick = OpenProvinceAction(
                                prov, scope, currentProvinceLabel, context, oldKeywordList, pageParams,
                                onBack, cityList, openCity, cityListState
                            )
                        )
                    }
                }
            }

            // Touching a letter scrolls the province list to its group: the list holds the history
            // and 全国 rows first, then each group's letter row and its provinces.
            val letters = groups.map { it.letter }
            val firstGroupIndex = (if (oldKeywordList.value.isNotEmpty()) 1 else 0) + (if (pageParams.hideNationwide) 0 else 1)
            val groupIndexes = groups.runningFold(firstGroupIndex) { index, group -> index + 1 + group.list.size }
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(24.dp)
                    .pointerInput(letters, groupIndexes) {
                        awaitPointerEventScope {
                            trackLetterTouch(density, { y, active ->
                                val letterIndex = (y / with(density) { IndexItemHeight.dp.toPx() }).toInt()
                                if (active && letterIndex in letters.indices) {
                                    scope.launch { provinceListState.scrollToItem(groupIndexes[letterIndex]) }
                                }
                            }, letters)
                        }
                    },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                letters.forEach { letter ->
                    Box(modifier = Modifier.height(IndexItemHeight.dp), contentAlignment = Alignment.Center) {
                        Text(letter, color = textMain, fontSize = getDisplayService().getFontSize(12f).sp)
                    }
                }
            }

            if (openCity.value) {
                Row(modifier = Modifier.fillMaxSize()) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .background(Color(0x66000000))
                            .clickable { openCity.value = false }
                    )
                    LazyColumn(
                        state = cityListState,
                        modifier = Modifier.width(220.dp).fillMaxHeight().background(cardBg)
                    ) {
                        val cityItem = CitySidebarItem(
                            items = cityList.value,
                            currentCity = if (pageParams.hasInitialLocation) pageParams.location.city else "",
                            currentProvinceLabel = currentProvinceLabel.value,
                            cardBg = cardBg,
                            onCityClick = onCityClick,
                            borderColor = borderColor,
                            textMain = textMain,
                            getPlate = ::getPlate,
                            textLight = textLight
                        )
                        // Called through the class, whose own invoke is the composable one.
                        items(count = cityList.value.size) { index -> cityItem.invoke(this, index) }
                    }
                }
            }
        }
    }
}

@Composable
private fun ProvinceRow(
    prov: LocationProvince,
    isSelected: Boolean,
    cardBg: Color,
    borderColor: Color,
    textMain: Color,
    onClick: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().background(cardBg).clickable(onClick = onClick)) {
        Text(
            prov.label,
            modifier = Modifier.padding(start = 15.dp, top = 12.dp, bottom = 12.dp),
            color = if (isSelected) Color(0xFFC40000) else textMain,
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
        HorizontalDivider(thickness = 0.5.dp, color = borderColor)
    }
}

@Composable
private fun HistorySection(
    history: List<CommonLocationItem>,
    cardBg: Color,
    textMain: Color,
    textLight: Color,
    onClear: () -> Unit,
    onPick: (CommonLocationItem) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 30.dp, bottom = 6.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("历史记录", modifier = Modifier.weight(1f), color = textLight, fontSize = getDisplayService().getFontSize(13f).sp)
            Text("清除", modifier = Modifier.clickable(onClick = onClear), color = textLight, fontSize = getDisplayService().getFontSize(13f).sp)
        }
        history.chunked(3).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                row.forEach { picked ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp)
                            .background(cardBg, RoundedCornerShape(4.dp))
                            .clickable { onPick(picked) }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            if (picked.province == picked.city) picked.city else "${picked.province}-${picked.city}",
                            color = textMain,
                            fontSize = getDisplayService().getFontSize(13f).sp,
                            maxLines = 1
                        )
                    }
                }
                repeat(3 - row.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Opens the city list of a province; 全国, which has no cities, is picked at once.
 */
internal fun openProvince(
    scope: CoroutineScope,
    currentProvinceLabel: MutableState<String>,
    context: Context,
    oldKeywordList: MutableState<List<CommonLocationItem>>,
    pageParams: CommonLocationParams,
    onBack: () -> Unit,
    cityList: MutableState<List<LocationCity>>,
    openCity: MutableState<Boolean>,
    cityListState: LazyListState,
    province: LocationProvince
) {
    currentProvinceLabel.value = province.label
    if (province.children.isEmpty()) {
        handleCitySelect(currentProvinceLabel, context, oldKeywordList, pageParams, onBack, LocationCity(province.value, province.label))
        return
    }
    cityList.value = listOf(LocationCity("", ALL_CITIES)) + province.children
    openCity.value = true
    scope.launch { cityListState.scrollToItem(0) }
}

/**
 * Posts the picked place to the caller's event, keeps it in the history and closes the page.
 * "全部城市" picks the whole province: its city is the province's own name.
 */
internal fun handleCitySelect(
    currentProvinceLabel: MutableState<String>,
    context: Context,
    oldKeywordList: MutableState<List<CommonLocationItem>>,
    pageParams: CommonLocationParams,
    onBack: () -> Unit,
    city: LocationCity
) {
    val province = currentProvinceLabel.value
    val picked = CommonLocationItem(province, if (city.label == ALL_CITIES) province else city.label)
    if (province != NATIONWIDE) {
        val history = (listOf(picked) + oldKeywordList.value.filter { it != picked }).take(HISTORY_MAX_SIZE)
        oldKeywordList.value = history
        val json = JSONArray(history.map { JSONObject(mapOf("province" to it.province, "city" to it.city)) })
        StorageUtil.getInstance(context).put(HISTORY_STORAGE_KEY, json.toString())
    }
    if (pageParams.event.isNotBlank()) {
        val data = mapOf("province" to picked.province, "city" to picked.city)
        // Sticky, so a caller that subscribes again when it resumes still gets the place.
        if (pageParams.retainEvent) {
            EventUtil.fireStickyRetained(pageParams.event, data)
        } else {
            EventUtil.fireSticky(pageParams.event, data)
        }
    }
    onBack()
}

internal fun clearHistory(context: Context, oldKeywordList: MutableState<List<CommonLocationItem>>) {
    StorageUtil.getInstance(context).delete(HISTORY_STORAGE_KEY)
    oldKeywordList.value = emptyList()
}

/** The first plate prefix of a city ("石家庄" gives "冀A"); none for "全部城市". */
internal fun getPlate(city: String): String =
    LicenseLocationData.items.firstOrNull { it.city == city }?.licencePlate.orEmpty()

private fun readHistory(context: Context): List<CommonLocationItem> {
    val text = StorageUtil.getInstance(context).get(HISTORY_STORAGE_KEY, "") as String
    if (text.isBlank()) return emptyList()
    val array = JSONArray(text)
    return (0 until array.length()).map {
        val item = array.getJSONObject(it)
        CommonLocationItem(item.optString("province"), item.optString("city"))
    }
}

/** The provinces grouped by their letter, A to Z, each group in the data's order. */
private fun locationGroups(): List<LocationGroup> =
    LocationData.items.groupBy { it.letter }.toSortedMap().map { (letter, list) -> LocationGroup(letter, list) }

private fun Map<String, Any?>.toCommonLocationParams(): CommonLocationParams {
    val location = this["location"].toLocationItem()
    return CommonLocationParams(
        location = location ?: CommonLocationItem(province = "北京", city = "北京"),
        hideNationwide = this["hideNationwide"].asBoolean(),
        event = this["event"]?.toString().orEmpty(),
        retainEvent = this["retainEvent"].asBoolean(),
        hasInitialLocation = location != null
    )
}

/**
 * Reads {province, city}. Callers that keep only a city name send it as plain text or as both
 * fields: its province is then looked up in the data.
 */
private fun Any?.toLocationItem(): CommonLocationItem? {
    val province: String
    val city: String
    if (this is Map<*, *>) {
        province = this["province"]?.toString().orEmpty().trim()
        city = this["city"]?.toString().orEmpty().trim()
    } else {
        province = this?.toString().orEmpty().trim()
        city = province
    }
    if (province.isBlank() && city.isBlank()) return null
    val provinceLabel = LocationData.items.firstOrNull { it.label == province }?.label
        ?: LocationData.items.firstOrNull { p -> p.children.any { it.label == city } }?.label
        ?: province.ifBlank { city }
    return CommonLocationItem(provinceLabel, city.ifBlank { provinceLabel })
}

private fun Any?.asBoolean(): Boolean = this == true || this?.toString() == "true" || this?.toString() == "1"
