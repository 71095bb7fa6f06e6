/*
 * Lets the user pick a car brand, series or model and hands the pick back to whoever opened the
 * page. Brands load for the current car-system type. Tapping a brand loads its series into a side
 * panel, and tapping a series loads its models, with filter rows, into a second panel. All state
 * lives in remembered holders that top-level handlers such as onBrandClick and onSeriesClick
 * receive by reference and write back. A pick at the requested level goes through pickResult and
 * handBack, and back steps out one panel at a time before leaving the page.
 */
package cn.valrorio.common.pages.common.carsystem

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.CarBrand
import cn.valrorio.common.services.CarBrandGroup
import cn.valrorio.common.services.CarModel
import cn.valrorio.common.services.CarModelGroup
import cn.valrorio.common.services.CarSeries
import cn.valrorio.common.services.CarSeriesGroup
import cn.valrorio.common.services.MotorParam
import cn.valrorio.common.services.carService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// The bill templates offered when the opener lets the car type be chosen (selectCartype), as the
// default-billtype page lists them.
private val templateOptions = listOf(
    TemplateOption("type1", "私家车二手车", R.drawable.menu_car_ershou, "私家车", "二手车"),
    TemplateOption("type2", "私家车新车", R.drawable.menu_car_xin, "私家车", "新车"),
    TemplateOption("type4", "卡车货车二手车", R.drawable.menu_truck_ershou, "卡车货车", "二手车"),
    TemplateOption("type5", "卡车货车新车", R.drawable.menu_truck_xin, "卡车货车", "新车"),
    TemplateOption("type8", "摩托车二手车", R.drawable.menu_motor, "摩托车", "二手车"),
    TemplateOption("type9", "摩托车新车", R.drawable.menu_motor, "摩托车", "新车"),
    TemplateOption("type3", "无法过户车辆", R.drawable.menu_car_diya, "私家车", "抵押车"),
)

/**
 * The car-system picker (route pages/common/carsystem/carsystem): brands by letter, then the
 * brand's series, then the series' models, down to the level the opener asks for. The pick goes
 * back through the opener's event, the bill it handed over and its onSelected callback, and the
 * page closes `layer` pages.
 */
@Composable
fun CommonCarSystemPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onBackDelta: (Int) -> Unit = { onBack() },
) {
    // The params are parsed again only when a map unequal to the last one arrives. The states
    // below that start from them, such as carType, billType and selectedModelId, are remembered
    // without keys and keep their values even then.
    val initialParams = remember(params) { params.toCarSystemParams() }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val carType = remember { mutableStateOf<String?>(initialParams.carType) }
    val billType = remember { mutableStateOf<String?>(initialParams.billType) }
    // This is recomputed whenever carType changes: 卡车货车 gives 1, 摩托车 gives 2, and anything else,
    // null included, gives 0. The number chooses the CarService lists, the filter rows and whether
    // brand logos show.
    val carSystemType = remember { derivedStateOf { carSystemTypeOf(carType.value) } }
    val brands = remember { mutableStateOf<List<CarBrandGroup>>(emptyList()) }
    val selectedBrand = remember { mutableStateOf<CarBrand?>(null) }
    val selectedSeries = remember { mutableStateOf<CarSeries?>(null) }
    // This starts at the opener's carId, so that model is highlighted when the model panel lists
    // it; onCarClick overwrites it.
    val selectedModelId = remember { mutableStateOf(initialParams.carId) }
    val seriesGroups = remember { mutableStateOf<List<CarSeriesGroup>>(emptyList()) }
    val modelGroups = remember { mutableStateOf<List<CarModelGroup>>(emptyList()) }
    // modelSourceGroups holds the series' models after the chexingList cut and stays fixed while
    // the panel is open. modelGroups is what the panel shows, and applyModelFilter always rebuilds
    // it from the source.
    val modelSourceGroups = remember { mutableStateOf<List<CarModelGroup>>(emptyList()) }
    // openSeries and openModel show the two panels; closeSeriesOrReturnBrand clears them one at a
    // time, model panel first.
    val openSeries = remember { mutableStateOf(false) }
    val openModel = remember { mutableStateOf(false) }
    // Each loading flag is set true when its request starts and cleared only by an answer that is
    // still current.
    val isSeriesLoading = remember { mutableStateOf(false) }
    val isModelLoading = remember { mutableStateOf(false) }
    // Each filter index is 0 for 不限 and i for option i - 1 of its list, as FilterRow draws them.
    // onSeriesClick and closing the model panel set all of them back to 0.
    val motorIndex = remember { mutableIntStateOf(0) }
    val gearboxIndex = remember { mutableIntStateOf(0) }
    val driveIndex = remember { mutableIntStateOf(0) }
    val batteryIndex = remember { mutableIntStateOf(0) }
    val horsepowerIndex = remember { mutableIntStateOf(0) }
    val trailerIndex = remember { mutableIntStateOf(0) }
    val suspendIndex = remember { mutableIntStateOf(0) }
    val fadongjiIndex = remember { mutableIntStateOf(0) }
    val pailiangIndex = remember { mutableIntStateOf(0) }
    // The option lists arrive with each series' models. applyModelFilter may replace the gearbox,
    // drive, battery and suspension lists, and an empty list hides its FilterRow.
    val motorList = remember { mutableStateOf<List<MotorParam>>(emptyList()) }
    val gearboxList = remember { mutableStateOf<List<String>>(emptyList()) }
    val driveList = remember { mutableStateOf<List<String>>(emptyList()) }
    val batteryList = remember { mutableStateOf<List<String>>(emptyList()) }
    val horsepowerList = remember { mutableStateOf<List<String>>(emptyList()) }
    val trailerList = remember { mutableStateOf<List<String>>(emptyList()) }
    val suspendList = remember { mutableStateOf<List<String>>(emptyList()) }
    val fadongjiList = remember { mutableStateOf<List<String>>(emptyList()) }
    val pailiangList = remember { mutableStateOf<List<String>>(emptyList()) }
    // The list states are kept at page level, so each list keeps its scroll position while panels
    // open and close. The handlers scroll the series and model lists to the top after each load.
    val brandListState = rememberLazyListState()
    val seriesListState = rememberLazyListState()
    val modelListState = rememberLazyListState()
    // touchedIndex is the brand group last chosen on the letter index, and it picks the toast
    // letter. It, showLetterToast and hideToastJob are all handed to BrandIndexPointerHandler.
    val touchedIndex = remember { mutableIntStateOf(0) }
    val showLetterToast = remember { mutableStateOf(false) }
    val hideToastJob = remember { mutableStateOf<Job?>(null) }
    // onBackDelta receives a page count; its default ignores the count and calls onBack once.
    val onBackLayer: (Int) -> Unit = onBackDelta

    val selectedColor = Color(0xFFC40000)
    val white = colorResource(R.color.color_FFFFFF)
    val textColor = colorResource(R.color.color_333333)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val pageBg = colorResource(R.color.color_F0F0F0)

    // The effect is keyed on the type number, not on carType. Switching from 私家车二手车 to 私家车新车
    // therefore keeps the loaded brands, while switching to a 卡车货车 template reloads them.
    LaunchedEffect(carSystemType.value) {
        val loaded = carService.getCarBrands(carSystemType.value)
        // With pinpaiList given, only brands whose id is in it stay, and letters left empty are
        // dropped. An empty pinpaiList leaves no brands, while a missing one keeps them all.
        brands.value = initialParams.pinpaiList?.let { ids ->
            loaded.map { it.copy(data = it.data.filter { brand -> brand.pinpaiId in ids }) }.filter { it.data.isNotEmpty() }
        } ?: loaded
        // After each load the highlight goes back to the opener's carBrandId, or to null when that
        // brand is not in the filtered list; a brand tapped earlier is not kept.
        selectedBrand.value = brands.value.flatMap { it.data }.firstOrNull { it.pinpaiId == initialParams.carBrandId }
    }

    // The action is rebuilt on every composition from the same states, in the same order, that
    // closeSeriesOrReturnBrand takes. The nav bar's back and both panels' dimmed areas use it.
    val closeAction = CloseSeriesOrReturnBrandAction(
        initialParams, motorIndex, gearboxIndex, driveIndex, batteryIndex, horsepowerIndex, trailerIndex,
        suspendIndex, fadongjiIndex, pailiangIndex, openSeries, openModel, selectedBrand, onBackLayer, carType, billType,
    )
    // Each brand row calls onBrandClick with the page's states and the tapped brand.
    val brandClick: (CarBrand) -> Unit = { brand ->
        onBrandClick(
            initialParams, scope, selectedBrand, selectedSeries, onBackLayer, carType, billType, seriesGroups,
            openModel, openSeries, seriesListState, isSeriesLoading, carSystemType, brand,
        )
    }
    // The action is built from the same states, in the same order, that onSeriesClick takes before
    // its series argument.
    val seriesClick = OnSeriesClickAction(
        initialParams, scope, selectedSeries, selectedModelId, selectedBrand, seriesGroups, onBackLayer, carType,
        billType, modelGroups, modelSourceGroups, motorIndex, gearboxIndex, driveIndex, batteryIndex,
        horsepowerIndex, trailerIndex, suspendIndex, fadongjiIndex, pailiangIndex, motorList, gearboxList,
        driveList, batteryList, horsepowerList, trailerList, suspendList, fadongjiList, pailiangList, openSeries,
        openModel, modelListState, isModelLoading, carSystemType,
    )
    // This likewise takes onCarClick's arguments in order, all except the model.
    val carClick = OnCarClickAction(selectedModelId, selectedBrand, selectedSeries, carType, initialParams, onBackLayer, billType)

    // This maps a filter index to its option text; 0, or any index past the list, gives an empty
    // string. Example: with the list [2.0T, 1.5T], index 2 gives 1.5T, and index 0 becomes
    // getOrNull(-1), which gives empty.
    fun pick(list: List<String>, index: MutableIntState): String = list.getOrNull(index.intValue - 1).orEmpty()

    // A filter chip was tapped: the models are filtered again from the series' full list. Picking a
    // motor, horsepower or trailer clears the choices below it, whose options are rebuilt.
    fun applyModelFilter(changed: String) {
        val source = modelSourceGroups.value
        val result = when (carSystemType.value) {
            // Trucks filter in two pairs, horsepower with drive and trailer with suspension; each
            // branch passes only its own pair's picks to its filter.
            1 -> when (changed) {
                "horsepower" -> { driveIndex.intValue = 0; filterTruckByHorsepower(source, pick(horsepowerList.value, horsepowerIndex)) }
                "drive" -> filterTruckByDrive(source, pick(horsepowerList.value, horsepowerIndex), pick(driveList.value, driveIndex))
                "trailer" -> { suspendIndex.intValue = 0; filterTruckByTrailer(source, pick(trailerList.value, trailerIndex)) }
                else -> filterTruckBySuspend(source, pick(trailerList.value, trailerIndex), pick(suspendList.value, suspendIndex))
            }
            // Motorbikes pass the engine and displacement picks together on every change, and
            // reset neither index.
            2 -> filterMotorResult(source, pick(fadongjiList.value, fadongjiIndex), pick(pailiangList.value, pailiangIndex))
            else -> {
                // For cars, a motor pick resets the three indices below it before the picks are
                // read, so those three go to filterPrivateCar as empty strings, with changed ==
                // motor as its flag.
                if (changed == "motor") { gearboxIndex.intValue = 0; driveIndex.intValue = 0; batteryIndex.intValue = 0 }
                filterPrivateCar(
                    source, changed == "motor", pick(motorList.value.map { it.name }, motorIndex),
                    pick(gearboxList.value, gearboxIndex), pick(driveList.value, driveIndex), pick(batteryList.value, batteryIndex),
                )
            }
        }
        // Only lists whose update flag is set are replaced. A null option list becomes an empty
        // list, which makes FilterRow draw nothing for that filter.
        modelGroups.value = result.groups
        if (result.updateGearbox) gearboxList.value = result.gearboxOptions.orEmpty()
        if (result.updateDrive) driveList.value = result.driveOptions.orEmpty()
        if (result.updateBattery) batteryList.value = result.batteryOptions.orEmpty()
        if (result.updateSuspend) suspendList.value = result.suspendOptions.orEmpty()
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
        // NavBar's back runs closeAction, so it closes an open panel before it leaves the page.
        NavBar(title = "选择车型", onBackClick = closeAction)
        // The template row is shown only when the opener passed selectCartype as true; otherwise
        // carType and billType stay as parsed.
        if (initialParams.selectCartype) {
            Row(modifier = Modifier.fillMaxWidth().background(white).horizontalScroll(rememberScrollState()).padding(5.dp)) {
                templateOptions.forEach { option ->
                    val isSelected = option.carType == carType.value && option.billType == billType.value
                    // A template counts as chosen only when both its carType and its billType
                    // match. So 无法过户车辆 is marked only for 私家车 together with 抵押车.
                    Column(
                        modifier = Modifier
                            .padding(5.dp)
                            .background(if (isSelected) selectedColor else pageBg, RoundedCornerShape(5.dp))
                            .clickable {
                                // Changing carType can change carSystemType and reload the brands.
                                // Both panels close, but the selected brand and series are left as
                                // they were.
                                carType.value = option.carType
                                billType.value = option.billType
                                openSeries.value = false
                                openModel.value = false
                            }
                            .padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Image(painter = painterResource(option.iconRes), contentDescription = null, modifier = Modifier.size(30.dp))
                        Text(
                            text = option.text,
                            fontSize = displayService.getFontSize(12f).sp,
                            color = if (isSelected) Color.White else textColor,
                        )
                    }
                }
            }
        }
        // This Box takes the height left under the nav bar and template row. The letter index, the
        // toast and both panels are stacked over the brand list inside it.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            val groups = brands.value
            LazyColumn(modifier = Modifier.fillMaxSize().background(white), state = brandListState) {
                // Each group adds one title item and then its brands, which is the item count
                // selectIndex adds up when it jumps to a letter.
                groups.forEach { group ->
                    item(contentType = "letter") { GroupTitle(group.letter, pageBg, textColor) }
                    // Keys come from brand ids, and LazyColumn needs keys to be unique across all
                    // its items, so a brand id may appear under only one letter.
                    items(
                        count = group.data.size,
                        key = BrandItemKey({ _, brand -> brand.pinpaiId }, group.data),
                        contentType = BrandItemContentType(group.data),
                    ) { index ->
                        val brand = group.data[index]
                        // Logos show for cars and motorbikes but not for trucks (type 1). A row is
                        // highlighted when its id matches the selected brand.
                        BrandRow(
                            brand, selectedBrand.value?.pinpaiId == brand.pinpaiId, selectedColor, white, textColor,
                            dividerColor, carSystemType.value != 1, { brandClick(brand) },
                        )
                    }
                }
            }
            // The letter index: pressing or dragging over it jumps to that letter's brands.
            val indexItemHeight = 18.dp
            // pointerInput restarts its handler whenever groups changes, so the handler always
            // sees the current brand list. Each letter is exactly indexItemHeight tall, the same
            // height the handler is given along with density.
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(24.dp)
                    .fillMaxHeight()
                    .pointerInput(
                        groups,
                        BrandIndexPointerHandler(
                            groups, density, scope, hideToastJob, showLetterToast, indexItemHeight, touchedIndex, brandListState,
                        ),
                    ),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                groups.forEach { group ->
                    Text(
                        text = group.letter,
                        modifier = Modifier.height(indexItemHeight),
                        fontSize = displayService.getFontSize(11f).sp,
                        color = textColor,
                    )
                }
            }
            // getOrNull covers a touchedIndex left past the end after the brands reload; in that
            // case the toast shows an empty letter.
            if (showLetterToast.value && groups.isNotEmpty()) {
                Box(
                    modifier = Modifier.align(Alignment.Center).size(60.dp).background(Color(0x99000000), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = groups.getOrNull(touchedIndex.intValue)?.letter.orEmpty(), color = Color.White, fontSize = 28.sp)
                }
            }
            // Both panels sit over the brand list in this Box. Opening the series panel closes the
            // model panel, and the model panel, drawn later, covers the series panel whenever both
            // are open.
            if (openSeries.value) {
                // SidePanel is given closeAction, so tapping the dimmed part steps back one panel,
                // the topmost one.
                SidePanel(onClose = closeAction, widthFraction = 0.75f) {
                    PanelTitle(selectedBrand.value?.pinpai.orEmpty(), white, textColor, dividerColor)
                    // The loading text shows above the list while onBrandClick's request runs.
                    if (isSeriesLoading.value) LoadingText(textColor)
                    LazyColumn(modifier = Modifier.fillMaxSize(), state = seriesListState) {
                        // "全部" hands back the brand alone, for openers that allow a pick at any level or a
                        // whole brand.
                        if (initialParams.any || (initialParams.level == 2 && initialParams.selectAll)) {
                            item {
                                // This row is offered for any, or for level 2 with selectAll.
                                // SelectBrandAction is built from the arguments selectBrand takes.
                                PickAllRow(
                                    "全部车系", white, textColor, dividerColor,
                                    SelectBrandAction(selectedBrand, initialParams, onBackLayer, carType, billType),
                                )
                            }
                        }
                        seriesGroups.value.forEach { group ->
                            item { GroupTitle(group.changShang, pageBg, textColor) }
                            // The highlight goes to the selected series or, before any series tap,
                            // to the opener's carSeriesId, so the current series is marked on
                            // first open.
                            val rows = CarSeriesItem(
                                group.seriesList, selectedSeries.value?.cheXiId ?: initialParams.carSeriesId, selectedColor,
                                white, seriesClick, dividerColor, textColor,
                            )
                            // Keys get a series- prefix; like brand keys, they must be unique
                            // across all makers in this list.
                            items(
                                count = group.seriesList.size,
                                key = CarSeriesKey({ _, series -> "series-" + (series as CarSeries).cheXiId }, group.seriesList),
                                contentType = CarSeriesContentType(group.seriesList),
                            ) { index -> rows(this, index) }
                        }
                    }
                }
            }
            if (openModel.value) {
                SidePanel(onClose = closeAction, widthFraction = 0.65f) {
                    PanelTitle(selectedSeries.value?.cheXi.orEmpty(), white, textColor, dividerColor)
                    // The filter rows follow the type: horsepower, drive, trailer and suspension
                    // for trucks; engine and displacement for motorbikes; motor, gearbox, drive
                    // and battery for cars. Each tap sends its own name to applyModelFilter.
                    when (carSystemType.value) {
                        1 -> {
                            FilterRow("马力", horsepowerList.value, horsepowerIndex, selectedColor, textColor) { applyModelFilter("horsepower") }
                            FilterRow("驱动", driveList.value, driveIndex, selectedColor, textColor) { applyModelFilter("drive") }
                            FilterRow("挂车", trailerList.value, trailerIndex, selectedColor, textColor) { applyModelFilter("trailer") }
                            FilterRow("悬挂", suspendList.value, suspendIndex, selectedColor, textColor) { applyModelFilter("suspend") }
                        }
                        2 -> {
                            FilterRow("发动机", fadongjiList.value, fadongjiIndex, selectedColor, textColor) { applyModelFilter("fadongji") }
                            FilterRow("排量", pailiangList.value, pailiangIndex, selectedColor, textColor) { applyModelFilter("pailiang") }
                        }
                        else -> {
                            FilterRow("发动机", motorList.value.map { it.name }, motorIndex, selectedColor, textColor) { applyModelFilter("motor") }
                            FilterRow("变速箱", gearboxList.value, gearboxIndex, selectedColor, textColor) { applyModelFilter("gearbox") }
                            FilterRow("驱动", driveList.value, driveIndex, selectedColor, textColor) { applyModelFilter("drive") }
                            FilterRow("电池", batteryList.value, batteryIndex, selectedColor, textColor) { applyModelFilter("battery") }
                        }
                    }
                    // The loading text shows between the filters and the list while
                    // onSeriesClick's request runs.
                    if (isModelLoading.value) LoadingText(textColor)
                    LazyColumn(modifier = Modifier.fillMaxSize(), state = modelListState) {
                        // Unlike 全部车系, this row needs any; level 2 with selectAll alone does not
                        // offer it, and level 2 never opens this panel.
                        if (initialParams.any) {
                            item {
                                PickAllRow(
                                    "全部车型", white, textColor, dividerColor,
                                    SelectChexiAction(selectedBrand, selectedSeries, initialParams, onBackLayer, carType, billType),
                                )
                            }
                        }
                        modelGroups.value.forEach { group ->
                            item { GroupTitle(group.carDate, pageBg, textColor) }
                            // Rows are highlighted by selectedModelId, which starts at the
                            // opener's carId.
                            val rows = CarModelItem(group.carList, selectedModelId.value, selectedColor, white, textColor, dividerColor, carClick)
                            // The model- prefix keeps model keys apart from other keys; model ids
                            // must still be unique across all date groups.
                            items(
                                count = group.carList.size,
                                key = ModelKeyFunction({ _, model -> "model-" + model.cheXingId }, group.carList),
                                contentType = ModelContentType(group.carList),
                            ) { index -> rows(this, index) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the section header for a letter, a maker or a model date.
 */
@Composable
private fun GroupTitle(text: String, background: Color, textColor: Color) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().background(background).padding(start = 10.dp, top = 4.dp, bottom = 4.dp),
        fontSize = displayService.getFontSize(13f).sp,
        color = textColor,
    )
}

/**
 * Draws a panel heading over a divider: the brand name for series and the series name for models,
 * empty while nothing is selected.
 */
@Composable
private fun PanelTitle(text: String, white: Color, textColor: Color, dividerColor: Color) {
    Column(modifier = Modifier.fillMaxWidth().background(white)) {
        Text(
            text = text,
            modifier = Modifier.padding(10.dp),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            color = textColor,
        )
        Spacer(Modifier.fillMaxWidth().height(0.5.dp).background(dividerColor))
    }
}

@Composable
private fun LoadingText(textColor: Color) {
    Text(text = "加载中...", modifier = Modifier.padding(10.dp), fontSize = displayService.getFontSize(13f).sp, color = textColor)
}

/**
 * Draws a row that picks the whole brand or series. Its divider is inset 10 dp because the padding
 * comes before the divider's background.
 */
@Composable
private fun PickAllRow(text: String, white: Color, textColor: Color, dividerColor: Color, onClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().background(white).clickable(onClick = onClick)) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth().height(40.dp).padding(start = 10.dp, top = 10.dp),
            fontSize = displayService.getFontSize(14f).sp,
            color = textColor,
        )
        Spacer(Modifier.fillMaxWidth().height(0.5.dp).padding(start = 10.dp).background(dividerColor))
    }
}

// A panel over the right part of the list; a tap on the dimmed left part closes it.
@Composable
private fun SidePanel(onClose: () -> Unit, widthFraction: Float, content: @Composable () -> Unit) {
    // The weights split the width, so 0.75 leaves the dimmed part a quarter of it and 0.65 leaves
    // 0.35.
    Row(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f - widthFraction).fillMaxHeight().background(Color(0x66000000)).clickable(onClick = onClose))
        Column(modifier = Modifier.weight(widthFraction).fillMaxHeight().background(Color.White)) { content() }
    }
}

// One filter of the model list: "不限" then the options; index 0 is "不限", index i the option i - 1.
@Composable
private fun FilterRow(title: String, options: List<String>, index: MutableIntState, selectedColor: Color, textColor: Color, onPick: () -> Unit) {
    // An empty option list draws no row at all and leaves that filter's index unchanged.
    if (options.isEmpty()) return
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = title, fontSize = displayService.getFontSize(13f).sp, color = textColor)
        (listOf("不限") + options).forEachIndexed { i, option ->
            Text(
                text = option,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .clickable {
                        // The index is written before onPick, so applyModelFilter reads the new
                        // choice.
                        index.intValue = i
                        onPick()
                    },
                fontSize = displayService.getFontSize(13f).sp,
                color = if (index.intValue == i) selectedColor else textColor,
            )
        }
    }
}

@Composable
private fun BrandRow(
    brand: CarBrand,
    isSelected: Boolean,
    selectedColor: Color,
    white: Color,
    textColor: Color,
    dividerColor: Color,
    showLogo: Boolean,
    onClick: () -> Unit,
) {
    // The whole row, divider included, takes the selected colour when highlighted, and a tap on it
    // calls onClick.
    Column(modifier = Modifier.fillMaxWidth().background(if (isSelected) selectedColor else white).clickable(onClick = onClick)) {
        Row(modifier = Modifier.fillMaxWidth().height(48.dp).padding(start = 10.dp, end = 30.dp), verticalAlignment = Alignment.CenterVertically) {
            // A logo is drawn only when logos are wanted for the type and the brand has a
            // non-blank logo address.
            if (showLogo && brand.pinpaiLogo.isNotBlank()) {
                AsyncImage(model = brand.pinpaiLogo, contentDescription = null, modifier = Modifier.size(30.dp).padding(end = 8.dp))
            }
            Text(
                text = brand.pinpai,
                fontSize = displayService.getFontSize(15f).sp,
                color = if (isSelected) Color.White else textColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.fillMaxWidth().height(0.5.dp).padding(start = 10.dp).background(dividerColor))
    }
}

/** 0 cars, 1 trucks, 2 motorbikes: the type CarService's lists take. */
private fun carSystemTypeOf(carType: String?): Int = when (carType) {
    "卡车货车" -> 1
    "摩托车" -> 2
    else -> 0
}

/** Keeps the models the predicate accepts; a date group left empty is dropped. */
internal fun filteredGroups(sourceGroups: List<CarModelGroup>, predicate: (CarModel) -> Boolean): List<CarModelGroup> =
    sourceGroups.mapNotNull { group ->
        group.carList.filter(predicate).takeIf { it.isNotEmpty() }?.let { group.copy(carList = it) }
    }

/** A truck's drive, trailer or suspension text: the typed field first, then the plain one. */
internal fun truckText(model: CarModel, key: String): String = when (key) {
    "drive" -> model.driveType ?: model.drive
    "trailer" -> model.trailerType ?: model.trailer
    "suspend" -> model.suspendType ?: model.suspend
    else -> null
}.orEmpty()

/** Shows the letter toast's group and scrolls the brand list to it (each group is its title and its brands). */
internal fun selectIndex(
    brands: List<CarBrandGroup>,
    coroutineScope: CoroutineScope,
    touchedIndex: MutableIntState,
    listState: LazyListState,
    index: Int,
) {
    // touchedIndex is written first so the toast letter updates at once; the scroll runs later in
    // the launched coroutine.
    touchedIndex.intValue = index
    // Each earlier group counts as its title plus its brands. Example: with groups of 3 and 2
    // brands, index 2 gives (3 + 1) + (2 + 1) = 7, which is the third group's title.
    val item = brands.take(index).sumOf { it.data.size + 1 }
    coroutineScope.launch { listState.scrollToItem(item) }
}

internal fun onBrandClick(
    initialParams: CarSystemParams,
    scope: CoroutineScope,
    selectedBrand: MutableState<CarBrand?>,
    selectedSeries: MutableState<CarSeries?>,
    onBackLayer: (Int) -> Unit,
    carType: MutableState<String?>,
    billType: MutableState<String?>,
    seriesGroups: MutableState<List<CarSeriesGroup>>,
    openModel: MutableState<Boolean>,
    openSeries: MutableState<Boolean>,
    seriesListState: LazyListState,
    isSeriesLoading: MutableState<Boolean>,
    carSystemType: State<Int>,
    brand: CarBrand,
) {
    // The brand is set before the level check, since selectBrand reads it from this state.
    selectedBrand.value = brand
    // A new brand drops the old series, so the series panel falls back to the opener's carSeriesId
    // for its highlight.
    selectedSeries.value = null
    // Level 1 picks the brand alone.
    if (initialParams.level <= 1) {
        // Level 0 or below also ends here with a brand-only pick.
        selectBrand(selectedBrand, initialParams, onBackLayer, carType, billType)
        return
    }
    // The panel opens at once, with an empty list and the loading text, while the series load.
    openModel.value = false
    openSeries.value = true
    seriesGroups.value = emptyList()
    isSeriesLoading.value = true
    scope.launch {
        val loaded = carService.getCarSeries(brand.pinpaiId, carSystemType.value)
        // A brand tapped meanwhile keeps its own list.
        if (selectedBrand.value != brand) return@launch
        // chexiList cuts series the same way pinpaiList cuts brands, dropping makers left empty; a
        // missing list keeps every series.
        seriesGroups.value = initialParams.chexiList?.let { ids ->
            loaded.map { it.copy(seriesList = it.seriesList.filter { series -> series.cheXiId in ids }) }.filter { it.seriesList.isNotEmpty() }
        } ?: loaded
        isSeriesLoading.value = false
        // The scroll to the top runs only after the new list is set, so a panel scrolled down a
        // long earlier list starts from the top.
        seriesListState.scrollToItem(0)
    }
}

internal fun onSeriesClick(
    initialParams: CarSystemParams,
    scope: CoroutineScope,
    selectedSeries: MutableState<CarSeries?>,
    selectedModelId: MutableState<String>,
    selectedBrand: MutableState<CarBrand?>,
    seriesGroups: MutableState<List<CarSeriesGroup>>,
    onBackLayer: (Int) -> Unit,
    carType: MutableState<String?>,
    billType: MutableState<String?>,
    modelGroups: MutableState<List<CarModelGroup>>,
    modelSourceGroups: MutableState<List<CarModelGroup>>,
    motorIndex: MutableIntState,
    gearboxIndex: MutableIntState,
    driveIndex: MutableIntState,
    batteryIndex: MutableIntState,
    horsepowerIndex: MutableIntState,
    trailerIndex: MutableIntState,
    suspendIndex: MutableIntState,
    fadongjiIndex: MutableIntState,
    pailiangIndex: MutableIntState,
    motorList: MutableState<List<MotorParam>>,
    gearboxList: MutableState<List<String>>,
    driveList: MutableState<List<String>>,
    batteryList: MutableState<List<String>>,
    horsepowerList: MutableState<List<String>>,
    trailerList: MutableState<List<String>>,
    suspendList: MutableState<List<String>>,
    fadongjiList: MutableState<List<String>>,
    pailiangList: MutableState<List<String>>,
    openSeries: MutableState<Boolean>,
    openModel: MutableState<Boolean>,
    modelListState: LazyListState,
    isModelLoading: MutableState<Boolean>,
    carSystemType: State<Int>,
    series: CarSeries,
) {
    // The series is set before the level check so selectChexi can read it; at level 2 the model
    // panel never opens.
    selectedSeries.value = series
    // Level 2 picks the brand and series.
    if (initialParams.level == 2) {
        selectChexi(selectedBrand, selectedSeries, initialParams, onBackLayer, carType, billType)
        return
    }
    // Every filter starts at 不限 for a new series, whatever the type.
    listOf(motorIndex, gearboxIndex, driveIndex, batteryIndex, horsepowerIndex, trailerIndex, suspendIndex, fadongjiIndex, pailiangIndex)
        .forEach { it.intValue = 0 }
    // The old models are cleared before the request, so none of them show under the new series
    // title.
    modelGroups.value = emptyList()
    openModel.value = true
    isModelLoading.value = true
    scope.launch {
        // The response carries the model groups in all and an option list for every filter of
        // every type.
        val response = carService.getCarModels(series.cheXiId, carSystemType.value)
        // An answer for a series that is no longer selected is dropped; the newer request clears
        // the loading flag.
        if (selectedSeries.value != series) return@launch
        // chexingList keeps only the listed models and drops dates left empty; a missing list
        // keeps every model.
        val all = initialParams.chexingList?.let { ids ->
            response.all.map { it.copy(carList = it.carList.filter { model -> model.cheXingId in ids }) }.filter { it.carList.isNotEmpty() }
        } ?: response.all
        // The source and the shown list start out equal, which matches every index being at 0.
        modelSourceGroups.value = all
        modelGroups.value = all
        // The option lists are taken from the response as they are, for every type; the FilterRows
        // of other types never read theirs.
        motorList.value = response.motor
        gearboxList.value = response.gearbox
        driveList.value = response.drive
        batteryList.value = response.battery
        horsepowerList.value = response.horsepower
        trailerList.value = response.trailer
        suspendList.value = response.suspend
        fadongjiList.value = response.fadongji
        pailiangList.value = response.pailiang
        isModelLoading.value = false
        modelListState.scrollToItem(0)
    }
}

internal fun onCarClick(
    selectedModelId: MutableState<String>,
    selectedBrand: MutableState<CarBrand?>,
    selectedSeries: MutableState<CarSeries?>,
    carType: MutableState<String?>,
    initialParams: CarSystemParams,
    onBackLayer: (Int) -> Unit,
    billType: MutableState<String?>,
    model: CarModel,
) {
    // The highlight moves to the tapped model before the pick is handed back.
    selectedModelId.value = model.cheXingId
    // Later maps win on equal keys: model.rawData first, then pickResult, then the model's own
    // entries. So carSystem ends up as the model's carSystem rather than brand plus series, and
    // carId is set only here.
    val result = model.rawData + pickResult(selectedBrand.value, selectedSeries.value, carType, billType) + mapOf(
        "chexingId" to model.cheXingId,
        "chexing" to model.carSystem,
        "carId" to model.cheXingId,
        "carSystem" to model.carSystem,
    )
    handBack(initialParams, onBackLayer, result)
}

internal fun selectBrand(
    selectedBrand: MutableState<CarBrand?>,
    initialParams: CarSystemParams,
    onBackLayer: (Int) -> Unit,
    carType: MutableState<String?>,
    billType: MutableState<String?>,
) {
    // The series is passed as null, so every chexi and series entry is empty and carSystem is the
    // brand name alone.
    handBack(initialParams, onBackLayer, pickResult(selectedBrand.value, null, carType, billType))
}

internal fun selectChexi(
    selectedBrand: MutableState<CarBrand?>,
    selectedSeries: MutableState<CarSeries?>,
    initialParams: CarSystemParams,
    onBackLayer: (Int) -> Unit,
    carType: MutableState<String?>,
    billType: MutableState<String?>,
) {
    // carSystem joins the two names with a space; for example, brand B and series S give B S.
    handBack(initialParams, onBackLayer, pickResult(selectedBrand.value, selectedSeries.value, carType, billType))
}

/** The back of the page: the model panel closes first (its filters cleared), then the series panel, then the page. */
internal fun closeSeriesOrReturnBrand(
    initialParams: CarSystemParams,
    motorIndex: MutableIntState,
    gearboxIndex: MutableIntState,
    driveIndex: MutableIntState,
    batteryIndex: MutableIntState,
    horsepowerIndex: MutableIntState,
    trailerIndex: MutableIntState,
    suspendIndex: MutableIntState,
    fadongjiIndex: MutableIntState,
    pailiangIndex: MutableIntState,
    openSeries: MutableState<Boolean>,
    openModel: MutableState<Boolean>,
    selectedBrand: MutableState<CarBrand?>,
    onBackLayer: (Int) -> Unit,
    carType: MutableState<String?>,
    billType: MutableState<String?>,
) {
    // The model panel is checked first, so with both panels open, one back closes only the model
    // panel.
    when {
        openModel.value -> {
            // Only the indices are reset; the option lists and shown models stay until the next
            // series loads.
            listOf(motorIndex, gearboxIndex, driveIndex, batteryIndex, horsepowerIndex, trailerIndex, suspendIndex, fadongjiIndex, pailiangIndex)
                .forEach { it.intValue = 0 }
            openModel.value = false
        }
        // Only with no panel open does back leave the page, and then by exactly one page, not by
        // layer.
        openSeries.value -> openSeries.value = false
        else -> onBackLayer(1)
    }
}

// The pick under both names the openers read: pinpai/chexi ids and names, and brand/series with
// carBrandId/carSeriesId, with the car type and bill type chosen on the page.
private fun pickResult(brand: CarBrand?, series: CarSeries?, carType: MutableState<String?>, billType: MutableState<String?>): Map<String, Any?> =
    mapOf(
        "pinpaiId" to brand?.pinpaiId.orEmpty(),
        "pinpai" to brand?.pinpai.orEmpty(),
        "pinpaiLogo" to brand?.pinpaiLogo.orEmpty(),
        "chexiId" to series?.cheXiId.orEmpty(),
        "chexi" to series?.cheXi.orEmpty(),
        "brand" to brand?.pinpai.orEmpty(),
        "carBrandId" to brand?.pinpaiId.orEmpty(),
        "series" to series?.cheXi.orEmpty(),
        "carSeriesId" to series?.cheXiId.orEmpty(),
        "carSystem" to listOfNotNull(brand?.pinpai, series?.cheXi).joinToString(" "),
        "carType" to carType.value.orEmpty(),
        "billType" to billType.value.orEmpty(),
    )

// The opener reads the pick from its event, from the bill it handed over (then re-read in its
// onSelected), or both.
private fun handBack(initialParams: CarSystemParams, onBackLayer: (Int) -> Unit, result: Map<String, Any?>) {
    // The bill is written in place before the event and the close, so onSelected, called last,
    // reads the new values.
    initialParams.bill?.let { bill ->
        bill.carSystem = result["carSystem"].text()
        bill.carBrandId = result["carBrandId"].text()
        bill.carSeriesId = result["carSeriesId"].text()
        bill.carId = result["carId"].text()
        // carMotor, carGearbox, qudongfangshi and nengyuanleixing come only from a model's
        // rawData, and text() turns a missing key into an empty string. So a brand or series pick
        // clears these fields and carId on the bill.
        bill.carMotor = result["carMotor"].text()
        bill.carGearbox = result["carGearbox"].text()
        bill.driveMode = result["qudongfangshi"].text()
        bill.energyType = result["nengyuanleixing"].text()
    }
    // A blank event, even after falling back to callbackId, fires nothing.
    if (initialParams.event.isNotBlank()) EventUtil.fireSticky(initialParams.event, result)
    // Closes layer pages, which is 1 unless the opener passed another number.
    onBackLayer(initialParams.layer)
    initialParams.onSelected?.invoke()
}

/**
 * Null gives an empty string and any other value its trimmed toString, so 12 and " 12 " both give
 * 12.
 */
private fun Any?.text(): String = this?.toString()?.trim().orEmpty()

/**
 * Anything that is not iterable gives null, which means no filtering. Elements become trimmed
 * strings, so a list of 12 and "13" gives the set 12, 13.
 */
private fun Any?.idSet(): Set<String>? = (this as? Iterable<*>)?.map { it.text() }?.toSet()

// The ids may come at the top level or under "car" (the car create pages send both).
@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.toCarSystemParams(): CarSystemParams {
    // A car value that is not a map is treated as empty.
    val car = this["car"] as? Map<String, Any?> ?: emptyMap()
    // A top-level value wins unless it is blank; then the value under car is used.
    fun read(key: String): String = this[key].text().ifBlank { car[key].text() }
    // The defaults are 私家车, 二手车, level 3 and layer 1, and a level that is not a number, such as
    // abc, also gives 3. selectAll is true unless it reads exactly false, while any and
    // selectCartype need exactly true. The id lists, bill and onSelected are read only from the
    // top level, never from car.
    return CarSystemParams(
        carType = read("carType").ifBlank { "私家车" },
        billType = read("billType").ifBlank { "二手车" },
        level = read("level").toIntOrNull() ?: 3,
        selectAll = read("selectAll") != "false",
        event = read("event").ifBlank { read("callbackId") },
        any = read("any") == "true",
        selectCartype = read("selectCartype") == "true",
        layer = read("layer").toIntOrNull() ?: 1,
        carBrandId = read("carBrandId"),
        carSeriesId = read("carSeriesId"),
        carId = read("carId"),
        pinpaiList = this["pinpaiList"].idSet(),
        chexiList = this["chexiList"].idSet(),
        chexingList = this["chexingList"].idSet(),
        bill = this["bill"] as? BillDetail,
        onSelected = this["onSelected"] as? () -> Unit,
    )
}
