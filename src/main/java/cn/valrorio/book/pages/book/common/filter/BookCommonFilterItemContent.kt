/*
 * Draws one row of a filter page inside a lazy list, chosen by the label found at the given index.
 * The class holds the labels and every Compose state holder the rows use. The caller creates those
 * holders, and all rows share them. Each branch of invoke reads display text through small helpers
 * and builds its callbacks from top-level helpers. Those helpers receive the filter, condition,
 * type, sale-status and count holders plus the coroutine scope. The text and callbacks then go to
 * one of a few section composables, and every row ends with a divider.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * Creates no state of its own: each MutableState is passed in by the caller, and this class only
 * reads the holders and hands them to helpers. The strings in items are matched literally against
 * the branch labels in invoke.
 */
internal class BookCommonFilterItemContent(
    private val items: List<String>,
    private val coroutineScope: CoroutineScope,
    private val latestOnNavigateState: State<(String) -> Unit>,
    private val conditionState: MutableState<Condition?>,
    private val filterState: MutableState<CarFilterUiState>,
    private val typeState: MutableState<String>,
    private val saleStatusState: MutableState<String>,
    private val countState: MutableState<Int>,
    private val locationSubscriptionIdState: MutableState<Int?>,
    private val brandSubscriptionIdState: MutableState<Int?>,
    private val carTypeState: MutableState<String>,
    private val startPriceState: MutableState<String>,
    private val endPriceState: MutableState<String>,
    private val startDateState: MutableState<String>,
    private val endDateState: MutableState<String>,
    private val carAgeDatePickerActiveFieldState: MutableIntState,
    private val showCarAgeDatePickerState: MutableState<Boolean>,
    private val carTypesState: MutableState<List<String>>,
    private val startVehicleMileageState: MutableState<String>,
    private val endVehicleMileageState: MutableState<String>,
    private val startDisplacementState: MutableState<String>,
    private val endDisplacementState: MutableState<String>,
    private val outColorSubscriptionIdState: MutableState<Int>,
    private val innerColorSubscriptionIdState: MutableState<Int>,
    private val fuelListState: MutableState<List<String>>,
    private val environmentalStandardListState: MutableState<List<String>>,
    private val zuoweiListState: MutableState<List<String>>,
    private val driveModeListState: MutableState<List<String>>
) {
    // Declared as an operator extension on LazyItemScope, so a call needs both this instance and a
    // LazyItemScope as receivers, as inside a lazy list's item block. Composition is the only
    // place it does work; it keeps no fields of its own between calls.
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within items; any other value makes this lookup throw instead of drawing
        // an empty row.
        val item = items[index]
        // The column fills the row's width and paints filterPageBgColor() behind both the section
        // and the trailing divider, stacking them from the top-left.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(filterPageBgColor()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Labels are compared as exact strings, and there is no else branch. A label that
            // matches nothing draws only the divider. A label listed twice draws the same section
            // twice, both bound to the same state holders.
            when (item) {
                "价格" -> {
                    // A blank priceRate is shown as "不限", so an unset price still shows text in
                    // the header.
                    val text = currentFilter(filterState).priceRate.ifBlank { "不限" }
                    val start = startPriceText(startPriceState)
                    val end = endPriceText(endPriceState)
                    // Options are looked up under the key "priceRate" from conditionState, then
                    // wrapped by optionsWithAll before they reach the section.
                    val dict = optionsWithAll(conditionOptions(conditionState, "priceRate"))
                    // remember with no keys builds this lambda on the item's first composition and
                    // keeps it across recompositions. The holders captured at that moment stay in
                    // use.
                    val onTextChange = remember { priceRateChange(filterState) }
                    // Keyed on coroutineScope, so the lambda is rebuilt only when a different
                    // scope instance arrives. Both the start and end price holders are passed,
                    // which lets the helper see the other bound of the range.
                    val onStartTextChange = remember(coroutineScope) {
                        startPriceChange(startPriceState, filterState, endPriceState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    val onEndTextChange = remember(coroutineScope) {
                        endPriceChange(endPriceState, filterState, startPriceState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    // Reset receives the same holders as the two edit callbacks, with the start
                    // and end holders listed first.
                    val onReset = remember(coroutineScope) {
                        priceRangeReset(startPriceState, endPriceState, filterState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    val onRange = remember(coroutineScope) {
                        priceRangeSelect(filterState, startPriceState, endPriceState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    // The range inputs are labelled "价格范围" and the end field carries the unit
                    // "万元".
                    RangeAndOptionsSection(
                        title = "价格",
                        text = text,
                        startTitle = "价格范围",
                        start = start,
                        end = end,
                        endUnit = "万元",
                        dict = dict,
                        onTextChange = onTextChange,
                        onStartTextChange = onStartTextChange,
                        onEndTextChange = onEndTextChange,
                        onReset = onReset,
                        onRange = onRange
                    )
                }
                "排序" -> {
                    // sortOptions() takes no state, so the sort choices do not depend on
                    // conditionState, unlike the other option lists.
                    val dict = sortOptions()
                    // The unkeyed onClick receives only filterState. onSelect below also receives
                    // the scope and the type, sale-status, count and condition holders.
                    val onClick = remember { sortChange(filterState) }
                    val onSelect = remember(coroutineScope) {
                        sortSelect(filterState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    FullWidthOptionSection(
                        title = "排序",
                        dict = dict,
                        onClick = onClick,
                        onSelect = onSelect
                    )
                }
                "排量" -> {
                    // The displacement value goes through displacementText instead of ifBlank, so
                    // any fallback wording is decided there.
                    val text = displacementText(currentFilter(filterState).displacement)
                    val start = startDisplacementText(startDisplacementState)
                    val end = endDisplacementText(endDisplacementState)
                    // Unlike price and mileage, the lookup here passes displacementOptions() as a
                    // third argument to conditionOptions.
                    val dict = optionsWithAll(conditionOptions(conditionState, "displacement", displacementOptions()))
                    val onTextChange = remember { displacementChange(filterState) }
                    val onStartTextChange = remember(coroutineScope) {
                        startDisplacementChange(startDisplacementState, filterState, endDisplacementState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    val onEndTextChange = remember(coroutineScope) {
                        endDisplacementChange(endDisplacementState, filterState, startDisplacementState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    // Reset and range-select take the start and end displacement holders in
                    // opposite positions. Reset lists them first, while select lists filterState
                    // first.
                    val onReset = remember(coroutineScope) {
                        displacementReset(startDisplacementState, endDisplacementState, filterState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    val onRange = remember(coroutineScope) {
                        displacementSelect(filterState, startDisplacementState, endDisplacementState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    // An empty endUnit means no unit text is given to the end field.
                    RangeAndOptionsSection(
                        title = "排量",
                        text = text,
                        startTitle = "排量范围",
                        start = start,
                        end = end,
                        endUnit = "",
                        dict = dict,
                        onTextChange = onTextChange,
                        onStartTextChange = onStartTextChange,
                        onEndTextChange = onEndTextChange,
                        onReset = onReset,
                        onRange = onRange
                    )
                }
                "类型" -> {
                    // The chip list comes from carTypesState through carTypeList. The same holder
                    // is passed to carTypeSelect, so the chips and the selection callback work on
                    // one list.
                    val list = carTypeList(carTypesState)
                    val onClick = remember(coroutineScope) {
                        carTypeSelect(carTypesState, filterState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    ChipItemsSection(
                        title = "类型",
                        list = list,
                        onSelect = onClick
                    )
                }
                "车龄" -> {
                    // Only the exact value "全部" is shown as "不限". Any other value, including a
                    // blank one, is shown unchanged. For example, "全部" shows as "不限" and "" stays
                    // "".
                    val text = currentFilter(filterState)
                        .carAge
                        .let { if (it == "全部") "不限" else it }
                    val start = startDateText(startDateState)
                    val end = endDateText(endDateState)
                    // The start and end pickers are opened by callbacks built from identical
                    // arguments: the active-field holder and the show flag. Neither lambda is
                    // keyed, so each is built once per item.
                    val onStartClick = remember {
                        ageDatePickerOpen(carAgeDatePickerActiveFieldState, showCarAgeDatePickerState)
                    }
                    val onEndClick = remember {
                        ageDatePickerOpen(carAgeDatePickerActiveFieldState, showCarAgeDatePickerState)
                    }
                    val onTextChange = remember { ageChange(filterState) }
                    // ageSelect receives startDateState but not endDateState. This callback is
                    // what AgeSection gets as onReset.
                    val onClick = remember(coroutineScope) {
                        ageSelect(filterState, startDateState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    AgeSection(
                        text = text,
                        start = start,
                        end = end,
                        onStartChange = onStartClick,
                        onEndChange = onEndClick,
                        onTextChange = onTextChange,
                        onReset = onClick
                    )
                }
                "公里数" -> {
                    // A blank vehicleMileage is shown as "不限", like price.
                    val text = currentFilter(filterState).vehicleMileage.ifBlank { "不限" }
                    val start = startMileageText(startVehicleMileageState)
                    val end = endMileageText(endVehicleMileageState)
                    val dict = optionsWithAll(conditionOptions(conditionState, "vehicleMileage"))
                    val onTextChange = remember { mileageChange(filterState) }
                    // As in the other range rows, each edit callback receives its own holder first
                    // and the opposite bound's holder third.
                    val onStartTextChange = remember(coroutineScope) {
                        startMileageChange(startVehicleMileageState, filterState, endVehicleMileageState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    val onEndTextChange = remember(coroutineScope) {
                        endMileageChange(endVehicleMileageState, filterState, startVehicleMileageState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    val onReset = remember(coroutineScope) {
                        mileageReset(startVehicleMileageState, endVehicleMileageState, filterState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    val onRange = remember(coroutineScope) {
                        mileageSelect(filterState, startVehicleMileageState, endVehicleMileageState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    // The end field carries the unit "万公里"; options come from the "vehicleMileage"
                    // key, wrapped by optionsWithAll.
                    RangeAndOptionsSection(
                        title = "公里数",
                        text = text,
                        startTitle = "公里数范围",
                        start = start,
                        end = end,
                        endUnit = "万公里",
                        dict = dict,
                        onTextChange = onTextChange,
                        onStartTextChange = onStartTextChange,
                        onEndTextChange = onEndTextChange,
                        onReset = onReset,
                        onRange = onRange
                    )
                }
                "变速箱" -> {
                    // Gearbox options use gearboxOptions() as the extra conditionOptions argument.
                    // They are wrapped by gearboxFilterOptions rather than optionsWithAll.
                    val list = gearboxFilterOptions(conditionOptions(conditionState, "gearbox", gearboxOptions()))
                    // onSelect only receives filterState and is unkeyed. onSelect2 is rebuilt with
                    // the scope and also receives the count-related holders.
                    val onSelect = remember { gearboxChange(filterState) }
                    val onSelect2 = remember(coroutineScope) {
                        gearboxSelect(filterState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    FilterOptionSection(
                        title = "变速箱",
                        list = list,
                        onSelect = onSelect,
                        onSelect2 = onSelect2
                    )
                }
                "座位数" -> {
                    // The seat chips come from zuoweiListState, and seatCountSelect is handed that
                    // same holder.
                    val list = zuoweiList(zuoweiListState)
                    val onClick = remember(coroutineScope) {
                        seatCountSelect(zuoweiListState, filterState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    ChipItemsSection(
                        title = "座位数",
                        list = list,
                        onSelect = onClick
                    )
                }
                "车牌归属地" -> {
                    // A blank location is shown as "全国" instead of "不限".
                    val text = currentFilter(filterState).location.ifBlank { "全国" }
                    // The keys include the latestOnNavigateState holder itself. Putting a new
                    // function into the same holder does not rebuild the lambda; only passing a
                    // different holder does.
                    val onClick = remember(coroutineScope, latestOnNavigateState) {
                        locationSelect(locationSubscriptionIdState, filterState, coroutineScope, typeState, saleStatusState, countState, conditionState, latestOnNavigateState)
                    }
                    SelectorSection(
                        title = "车牌归属地",
                        text = text,
                        onClick = onClick
                    )
                }
                "全部车辆" -> {
                    // Unlike the other option rows, the "carport" options are used as returned,
                    // with no optionsWithAll wrapping.
                    val dict = conditionOptions(conditionState, "carport")
                    val onClick = remember { carportChange(filterState) }
                    val onSelect = remember(coroutineScope) {
                        carportSelect(filterState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    FullWidthOptionSection(
                        title = "全部车辆",
                        dict = dict,
                        onClick = onClick,
                        onSelect = onSelect
                    )
                }
                "内饰颜色" -> {
                    // Colours are joined with single spaces, and an empty list gives a blank
                    // string, shown as "不限". For example, ["a", "b"] shows as "a b".
                    val text = currentFilter(filterState).innerColor.joinToString(" ").ifBlank { "不限" }
                    val onClick = remember(coroutineScope, latestOnNavigateState) {
                        // innerColorSelect takes the out-colour holder second and the inner-colour
                        // holder eighth. outColorSelect below gets the same arguments in the same
                        // order.
                        innerColorSelect(filterState, outColorSubscriptionIdState, coroutineScope, typeState, saleStatusState, countState, conditionState, innerColorSubscriptionIdState, latestOnNavigateState)
                    }
                    SelectorSection(
                        title = "内饰颜色",
                        text = text,
                        onClick = onClick
                    )
                }
                "品牌车系" -> {
                    // brandText runs first; a blank result is replaced with "不限制品牌", the same
                    // string passed as the section's placeholder.
                    val text = brandText(currentFilter(filterState).brand).ifBlank { "不限制品牌" }
                    val onClick = remember(coroutineScope, latestOnNavigateState) {
                        // brandSelect is the only selector that also receives carTypeState, after
                        // the navigate holder.
                        brandSelect(brandSubscriptionIdState, filterState, coroutineScope, typeState, saleStatusState, countState, conditionState, latestOnNavigateState, carTypeState)
                    }
                    SelectorSection(
                        title = "品牌车系",
                        text = text,
                        placeholder = "不限制品牌",
                        onClick = onClick
                    )
                }
                "外观颜色" -> {
                    // Shown the same way as the inner colour: joined with spaces, with "不限" when
                    // blank.
                    val text = currentFilter(filterState).outColor.joinToString(" ").ifBlank { "不限" }
                    val onClick = remember(coroutineScope, latestOnNavigateState) {
                        outColorSelect(filterState, outColorSubscriptionIdState, coroutineScope, typeState, saleStatusState, countState, conditionState, innerColorSubscriptionIdState, latestOnNavigateState)
                    }
                    SelectorSection(
                        title = "外观颜色",
                        text = text,
                        onClick = onClick
                    )
                }
                "排放标准" -> {
                    // The emission chips come from environmentalStandardListState, and
                    // emissionChange is given that holder as its first argument.
                    val list = environmentalStandardList(environmentalStandardListState)
                    val onClick = remember(coroutineScope) {
                        emissionChange(environmentalStandardListState, filterState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    ChipItemsSection(
                        title = "排放标准",
                        list = list,
                        onSelect = onClick
                    )
                }
                "燃料类型" -> {
                    // The fuel chips come from fuelListState, and fuelChange is given that holder.
                    val list = fuelList(fuelListState)
                    val onClick = remember(coroutineScope) {
                        fuelChange(fuelListState, filterState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    ChipItemsSection(
                        title = "燃料类型",
                        list = list,
                        onSelect = onClick
                    )
                }
                "驱动方式" -> {
                    // The drive-mode chips come from driveModeListState, and driveModeChange is
                    // given that holder.
                    val list = driveModeList(driveModeListState)
                    val onClick = remember(coroutineScope) {
                        driveModeChange(driveModeListState, filterState, coroutineScope, typeState, saleStatusState, countState, conditionState)
                    }
                    ChipItemsSection(
                        title = "驱动方式",
                        list = list,
                        onSelect = onClick
                    )
                }
            }
            // The divider sits after the when inside the column, so it is drawn on every row,
            // including rows whose label matched no branch.
            SectionDivider()
        }
    }
}
