package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

// Values that mean "no restriction" and are therefore never shown as a selected filter.
private val neutralCarsFilterValues = setOf("不限", "全部")
/**
 * Sort also treats its own default as neutral, so any of these normalises to "最新上架" instead of the
 * filter defaults.
 */
private val neutralCarsSortValues = setOf("不限", "全部", "最新上架")

@Composable
private fun EmptyCarsView(isLoading: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // While loading, only the spinner shows, never the empty message.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(top = 120.dp)
                    .size(28.dp),
                color = colorResource(R.color.color_C4C4C4),
                strokeWidth = 2.dp
            )
        }
        else {
            Image(
                painter = painterResource(id = R.drawable.default_img),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 80.dp)
                    .size(80.dp)
            )
            Text(
                "暂无车辆",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(15f).sp
            )
        }
    }
}

internal fun createEmptyBrandInfo(): CarsBrandSelection {
    return CarsBrandSelection()
}

/**
 * These defaults are all neutral or ignored, so their selected-filter list is empty. The search
 * text never becomes an item.
 */
internal fun createDefaultParams(search: String): CarsCarParams {
    return CarsCarParams(
        pageIndex = 1,
        brand = listOf(),
        priceRate = "不限",
        vehicleMileage = "不限",
        gearbox = "全部",
        outColor = listOf(),
        innerColor = listOf(),
        environmentalStandard = listOf(),
        fuel = listOf(),
        cartype = listOf(),
        driveMode = listOf(),
        zuowei = listOf(),
        carAge = "全部",
        search = search,
        displacement = "不限",
        carport = "全部",
        sort = "最新上架"
    )
}

/**
 * Gives every field one canonical form: single values that are blank or neutral become that
 * field's default, and lists lose blank, neutral and duplicate entries. For example, gearbox " 不限
 * " becomes "全部", and pageIndex 0 becomes 1.
 */
private fun normalizeCarsFilterDefaults(params: CarsCarParams): CarsCarParams {
    return params.copy(
        pageIndex = params.pageIndex.coerceAtLeast(1),
        brand = params.brand.filter { it.brand.isNotBlank() || it.series.isNotBlank() },
        priceRate = normalizeCarsFilterValue(params.priceRate, "不限"),
        vehicleMileage = normalizeCarsFilterValue(params.vehicleMileage, "不限"),
        gearbox = normalizeCarsFilterValue(params.gearbox, "全部"),
        outColor = normalizeCarsFilterList(params.outColor),
        innerColor = normalizeCarsFilterList(params.innerColor),
        environmentalStandard = normalizeCarsFilterList(params.environmentalStandard),
        fuel = normalizeCarsFilterList(params.fuel),
        cartype = normalizeCarsFilterList(params.cartype),
        driveMode = normalizeCarsFilterList(params.driveMode),
        zuowei = normalizeCarsFilterList(params.zuowei),
        carAge = normalizeCarsFilterValue(params.carAge, "全部"),
        search = params.search.trim(),
        displacement = normalizeCarsFilterValue(params.displacement, "不限"),
        carport = normalizeCarsFilterValue(params.carport, "全部"),
        sort = normalizeCarsFilterValue(params.sort, "最新上架", neutralCarsSortValues)
    )
}

private fun CarsCarParams.toCarsSelectedFilterList(): List<CarsSelectedFilterItem> {
    // Normalising first collapses every neutral spelling onto a default, which the calls below
    // then skip.
    val current = normalizeCarsFilterDefaults(this)
    val selected = mutableListOf<CarsSelectedFilterItem>()

    // The call order fixes the order of the returned items. Sort's default is passed as ignored
    // because it is not in neutralCarsFilterValues.
    selected.addSelected("排序", current.sort, ignored = setOf("最新上架"))
    // Brands already have entries with both brand and series blank removed, so an empty list means
    // no brand item.
    if (current.brand.isNotEmpty()) {
        selected.add(
            CarsSelectedFilterItem(
                type = "车辆品牌",
                data = current.brand.map { it.toRouteMap() },
            )
        )
    }
    selected.addSelected("类型", current.cartype)
    selected.addSelected("价格", current.priceRate, ignored = setOf("不限"))
    selected.addSelected("全部车辆", current.carport, ignored = setOf("全部"))
    selected.addSelected("变速箱", current.gearbox, ignored = setOf("全部"))
    selected.addSelected("外观", current.outColor)
    selected.addSelected("内饰", current.innerColor)
    selected.addSelected("车龄", current.carAge, ignored = setOf("全部"))
    selected.addSelected("排放标准", current.environmentalStandard)
    selected.addSelected("燃料类型", current.fuel)
    selected.addSelected("公里数", current.vehicleMileage, ignored = setOf("不限"))
    selected.addSelected("驱动方式", current.driveMode)
    selected.addSelected("座位数", current.zuowei)
    selected.addSelected("排量", current.displacement, ignored = setOf("不限"))

    return selected
}

private fun MutableList<CarsSelectedFilterItem>.addSelected(
    type: String,
    value: String,
    ignored: Set<String> = emptySet(),
) {
    // A single value is wrapped so it follows the same rules as lists. A blank or ignored value
    // adds nothing.
    addSelected(type, listOf(value), ignored)
}

private fun MutableList<CarsSelectedFilterItem>.addSelected(
    type: String,
    values: List<String>,
    ignored: Set<String> = emptySet(),
) {
    // Trims, drops blank, ignored and neutral values, and dedupes while keeping first-seen order.
    // For example, [" 白色", "白色", "全部"] gives ["白色"].
    val selectedValues = values
        .map { it.trim() }
        .filter { it.isNotBlank() && it !in ignored && it !in neutralCarsFilterValues }
        .distinct()

    // A type whose values are all filtered out produces no item at all.
    if (selectedValues.isNotEmpty()) {
        add(
            CarsSelectedFilterItem(
                type = type,
                data = selectedValues,
            )
        )
    }
}

private fun normalizeCarsFilterValue(
    value: String,
    defaultValue: String,
    neutralValues: Set<String> = neutralCarsFilterValues,
): String {
    val normalized = value.trim()
    // Matching happens after trimming. For example, " 全部 " with default "不限" returns "不限".
    return if (normalized.isBlank() || normalized in neutralValues) defaultValue else normalized
}

private fun normalizeCarsFilterList(values: List<String>): List<String> {
    return values
        .map { it.trim() }
        .filter { it.isNotBlank() && it !in neutralCarsFilterValues }
        .distinct()
}

internal fun createDefaultCondition(): CarsCarCondition {
    return CarsCarCondition(
        pageIndex = 1,
        brand = listOf(),
        gerbox = listOf("全部", "手动", "自动"),
        mileage = listOf("不限", "1万公里以内", "1-5万公里", "5-10万公里", "10-20万公里", "20-40万公里", "40万公里以上"),
        carAge = listOf("不限", "4万以内", "4-6万", "6-9万", "9-20万", "20-31万", "31-42万", "42万以上"),
        carTypes = listOf("两厢轿车", "三厢轿车", "SUV", "MPV", "跑车", "面包车/客车", "皮卡", "卡车货车"),
        driveMode = listOf("前驱", "后驱", "四驱"),
        fuel = listOf(),
        environmentalStandard = listOf(),
        zuowei = listOf(),
        addedNew = false
    )
}

private fun sortOptions(): List<String> {
    return listOf("最新上架", "价格最低", "价格最高", "车龄最短", "里程最少")
}

/**
 * "全部" is put first only when it is absent. If it is already present, it keeps its original
 * position. Blanks and duplicates are dropped. For example, ["手动", "手动", ""] gives ["全部", "手动"].
 */
private fun List<String>.withAllOption(): List<String> {
    val options = mutableListOf<String>()
    if ("全部" !in this) {
        options.add("全部")
    }
    this.forEach {
        if (it.isNotBlank() && it !in options) {
            options.add(it)
        }
    }
    return options
}
