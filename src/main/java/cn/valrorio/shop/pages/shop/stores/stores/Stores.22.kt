package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.services.ShopCarBrandSelection
import cn.valrorio.shop.services.ShopCarQueryParams
import org.json.JSONArray

@Composable
private fun EmptyStateRow(icon: ImageVector, text: String) {
    Row(
        Modifier.fillMaxWidth().height(70.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Icon(icon, null, tint = Ash, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, color = Ash, fontSize = 14.sp)
    }
}

@Composable
private fun ShopStoreCard(car: ShopCar, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().appRipple(onClick = onClick).background(Color.White)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text(car.title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.W700, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (car.compileYear > 0 || car.carInfo.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        // Year and info are joined only when non-blank. For example, 2019 and 2.0T
                        // gives 2019年/2.0T.
                        Text(listOf(if (car.compileYear > 0) "${car.compileYear}年" else "", car.carInfo).filter { it.isNotBlank() }.joinToString("/"), color = Stone, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(priceText(car.priceYuan), color = RedOrange, fontSize = 18.sp, fontWeight = FontWeight.W700, maxLines = 1)
                    if (carListTextValue(car.priceCurrent, car.priceDiscount).isNotBlank()) Text(carListTextValue(car.priceCurrent, car.priceDiscount), color = Stone, fontSize = 10.sp, modifier = Modifier.padding(top = 5.dp), maxLines = 1)
                    if (carListTextValue(car.discountTxt, car.priceDiscountYuan).isNotBlank()) Text(carListTextValue(car.discountTxt, car.priceDiscountYuan), color = RedOrange, fontSize = 10.sp, modifier = Modifier.padding(top = 5.dp), maxLines = 1)
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A null mileage shows as --.
                Text(car.kilometer ?: "--", color = PriceText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Text(carListTextValue(car.deliveryTime, car.deliveryTxt), color = PriceText, fontSize = 11.sp, maxLines = 1)
            }
            Spacer(Modifier.height(8.dp))
            CarListTagRow(car)
        }
    }
}

@Composable
private fun CarListTagRow(car: ShopCar) {
    val tags = carListTags(car)
    // With no tags the row is not composed at all.
    if (tags.isEmpty()) return
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        tags.forEach { tag ->
            Row(
                Modifier
                    .height(16.dp)
                    .background(carTagColor(tag).copy(alpha = 0.1f), RoundedCornerShape(100))
                    .padding(horizontal = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Line height equal to the font size keeps the text inside the 16dp chip.
                Text(tag, color = carTagColor(tag), fontSize = 9.sp, fontWeight = FontWeight.W500, lineHeight = 9.sp)
            }
        }
    }
}

@Composable
private fun SmoothStoreBottomLoading(
    text: String,
    status: SmoothListLoadStatus,
    done: Boolean,
    onLoadMore: () -> Unit
) {
    // Loading is checked before done, so a pending request shows the spinner. Idle and not done
    // renders nothing.
    when {
        status == SmoothListLoadStatus.Loading -> {
            Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = RedOrange)
                    Spacer(Modifier.width(8.dp))
                    Text(text, color = Ash, fontSize = 13.sp)
                }
            }
        }
        status == SmoothListLoadStatus.Error -> {
            Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                // In the error state, tapping the text retries through onLoadMore.
                Text(text, color = RedOrange, fontSize = 13.sp, modifier = Modifier.appRipple(onClick = onLoadMore).padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }
        done -> {
            Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                Text(text, color = Ash, fontSize = 13.sp)
            }
        }
    }
}

private enum class CarListLocateTab(val index: Int, val title: String) {
    Market(0, "选车市场"),
    Nearby(1, "附近好车")
}

private fun autoContainerId(): Long? = null

private data class StoreCondition(
    val totals: Int = 0,
    val totalPages: Int = 0,
    val isLastPage: Boolean = true,
    val brand: List<String> = emptyList(),
    val gearbox: List<String> = emptyList(),
    val vehicleMileage: List<String> = emptyList(),
    val priceRate: List<String> = emptyList(),
    val cartype: List<String> = emptyList(),
    val driveMode: List<String> = emptyList(),
    val displacement: List<String> = emptyList(),
    val fuel: List<String> = emptyList(),
    val carport: List<String> = emptyList()
)

private data class StoreBillsResult(
    val bills: List<ShopCar> = emptyList(),
    val condition: StoreCondition = StoreCondition(),
    val stockCount: Int = 0
)

private val neutralStoreFilterValues = setOf("不限", "全部")

/**
 * Neutral markers are mapped to one default per field: gearbox, carAge and carport use 全部, and
 * displacement, vehicleMileage and priceRate use 不限. List filters drop neutral entries, trim and
 * dedupe, and a blank or neutral sort becomes 最新上架.
 */
private fun ShopCarQueryParams.normalizeStoreFilterDefaults(): ShopCarQueryParams {
    return copy(
        gearbox = gearbox.normalizeStoreFilterValue("全部"),
        outColor = outColor.normalizeStoreFilterList(),
        innerColor = innerColor.normalizeStoreFilterList(),
        carAge = carAge.normalizeStoreFilterValue("全部"),
        environmentalStandard = environmentalStandard.normalizeStoreFilterList(),
        fuel = fuel.normalizeStoreFilterList(),
        driveMode = driveMode.normalizeStoreFilterList(),
        zuowei = zuowei.normalizeStoreFilterList(),
        cartype = cartype.normalizeStoreFilterList(),
        carport = carport.normalizeStoreFilterValue("全部"),
        displacement = displacement.normalizeStoreFilterValue("不限"),
        vehicleMileage = vehicleMileage.normalizeStoreFilterValue("不限"),
        priceRate = priceRate.normalizeStoreFilterValue("不限"),
        sort = sort.trim().takeIf { it.isNotBlank() && it !in neutralStoreFilterValues } ?: "最新上架"
    )
}

private fun String.normalizeStoreFilterValue(defaultValue: String): String {
    val value = trim()
    return if (value.isBlank() || value in neutralStoreFilterValues) defaultValue else value
}

private fun List<String>.normalizeStoreFilterList(): List<String> {
    return map { it.trim() }
        .filter { it.isNotBlank() && it !in neutralStoreFilterValues }
        .distinct()
}

private fun Map<String, Any?>.unwrapStoreFilterPayload(): Map<String, Any?> {
    // The outer map is used as is if it already carries any filter key. Otherwise the first of
    // params, data and param found is returned even without filter keys. With none of them, this
    // map is kept.
    if (isStoreFilterPayload()) return this
    val nested = get("params").asMap()
        ?: get("data").asMap()
        ?: get("param").asMap()
    if (nested != null && nested.isStoreFilterPayload()) return nested
    return nested ?: this
}

private fun Map<String, Any?>.isStoreFilterPayload(): Boolean {
    // A single matching key is enough to treat the map as a filter payload.
    return listOf(
        "brand",
        "cartype",
        "priceRate",
        "gearbox",
        "outColor",
        "innerColor",
        "carAge",
        "environmentalStandard",
        "fuel",
        "driveMode",
        "zuowei",
        "vehicleMileage",
        "displacement",
        "carport",
        "sort",
        "markets"
    ).any { containsKey(it) }
}

private fun Any?.toStoreFilterParams(base: ShopCarQueryParams): ShopCarQueryParams {
    // A payload that is not a map leaves base untouched. List filters such as brand, cartype and
    // colours are replaced outright, so a missing key clears them. Text filters keep base when
    // their key is absent.
    val root = asMap()?.unwrapStoreFilterPayload() ?: return base
    return base.copy(
        brand = root["brand"].toBrandSelections(),
        cartype = root["cartype"].asStringList(),
        priceRate = root.filterTextOrBase("priceRate", base.priceRate, "不限"),
        gearbox = root.filterTextOrBase("gearbox", base.gearbox, "全部"),
        outColor = root["outColor"].asStringList(),
        innerColor = root["innerColor"].asStringList(),
        markets = root["markets"].toMarketIds(),
        carAge = root.filterTextOrBase("carAge", base.carAge, "全部"),
        environmentalStandard = root["environmentalStandard"].asStringList(),
        fuel = root["fuel"].asStringList(),
        driveMode = root["driveMode"].asStringList(),
        zuowei = root["zuowei"].asStringList(),
        vehicleMileage = root.filterTextOrBase("vehicleMileage", base.vehicleMileage, "不限"),
        displacement = root.filterTextOrBase("displacement", base.displacement, "不限"),
        carport = root.filterTextOrBase("carport", base.carport, "全部"),
        sort = root.filterTextOrBase("sort", base.sort, "最新上架", setOf("最新上架"))
    ).normalizeStoreFilterDefaults()
}

// Missing key keeps the base value; a blank or neutral value falls back to the default.
private fun Map<String, Any?>.filterTextOrBase(
    key: String,
    base: String,
    defaultValue: String,
    neutralValues: Set<String> = neutralStoreFilterValues
): String {
    if (!containsKey(key)) return base
    return get(key).asString().trim().takeIf { it.isNotBlank() && it !in neutralValues } ?: defaultValue
}

private fun StoreCondition.toRouteMap(): Map<String, Any?> = mapOf(
    "totals" to totals,
    "totalPages" to totalPages,
    "isLastPage" to isLastPage,
    "brand" to brand,
    "gearbox" to gearbox,
    "vehicleMileage" to vehicleMileage,
    "priceRate" to priceRate,
    "cartype" to cartype,
    "driveMode" to driveMode,
    "displacement" to displacement,
    "fuel" to fuel,
    "carport" to carport
)

/**
 * Filter keys match those read by toStoreFilterParams. pageIndex and search are not read back
 * there and come from the base params.
 */
private fun ShopCarQueryParams.toRouteMap(): Map<String, Any?> = mapOf(
    "pageIndex" to pageIndex,
    "search" to search,
    "brand" to brand.map { it.toRouteMap() },
    "gearbox" to gearbox,
    "outColor" to outColor,
    "innerColor" to innerColor,
    "markets" to markets,
    "carAge" to carAge,
    "environmentalStandard" to environmentalStandard,
    "fuel" to fuel,
    "driveMode" to driveMode,
    "zuowei" to zuowei,
    "cartype" to cartype,
    "carport" to carport,
    "displacement" to displacement,
    "vehicleMileage" to vehicleMileage,
    "priceRate" to priceRate,
    "sort" to sort
)

/**
 * These keys match the primary keys read by toBrandSelection, so a route map reads back into the
 * same selection.
 */
private fun ShopCarBrandSelection.toRouteMap(): Map<String, Any?> = mapOf(
    "brand" to brand,
    "carBrandId" to carBrandId,
    "series" to series,
    "carSeriesId" to carSeriesId
)

/**
 * Each field falls back to alternate key names, so payloads using brandName, pinpaiId, seriesName,
 * chexi or chexiId still fill the selection.
 */
private fun Any?.toBrandSelection(): ShopCarBrandSelection {
    val map = asMap() ?: return ShopCarBrandSelection()
    return ShopCarBrandSelection(
        brand = map["brand"].asString(map["brandName"].asString()),
        carBrandId = map["carBrandId"].asString(map["pinpaiId"].asString()),
        series = map["series"].asString(map["seriesName"].asString(map["chexi"].asString())),
        carSeriesId = map["carSeriesId"].asString(map["chexiId"].asString())
    )
}

/**
 * Entries with both brand and series blank are dropped. A map holding a brand key is unwrapped one
 * level. The identity check stops recursion on a map whose brand is itself, and any other input
 * gives an empty list.
 */
private fun Any?.toBrandSelections(): List<ShopCarBrandSelection> {
    return when (this) {
        is List<*> -> mapNotNull { it.toBrandSelection().takeIf { item -> item.brand.isNotBlank() || item.series.isNotBlank() } }
        is JSONArray -> asMapList().mapNotNull { it.toBrandSelection().takeIf { item -> item.brand.isNotBlank() || item.series.isNotBlank() } }
        else -> asMap()?.get("brand")?.takeIf { it !== this }?.toBrandSelections().orEmpty()
    }
}

/**
 * Ids of zero or less are dropped, and so are strings that do not parse, because they become 0.
 */
private fun Any?.toMarketIds(): List<Long> {
    return when (this) {
        is List<*> -> mapNotNull { it.toMarketId().takeIf { id -> id > 0 } }
        is JSONArray -> asMapList().mapNotNull { it.toMarketId().takeIf { id -> id > 0 } }
        else -> asMap()?.get("markets")?.takeIf { it !== this }?.toMarketIds().orEmpty()
    }
}

/**
 * In a map element, storeId is preferred over id.
 */
private fun Any?.toMarketId(): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: 0L
        else -> asMap()?.let { map -> map["storeId"].asLong(map["id"].asLong()) } ?: 0L
    }
}

/**
 * 全部 is added first only when absent, otherwise it keeps its own place. Blanks and repeats are
 * removed. For example, ["自动", "", "自动"] gives ["全部", "自动"].
 */
private fun List<String>.withAllOption(): List<String> {
    return buildList {
        if (!this@withAllOption.contains("全部")) add("全部")
        this@withAllOption.forEach { item -> if (item.isNotBlank() && !contains(item)) add(item) }
    }
}

private fun Any?.toStoreBillsResult(page: Int): StoreBillsResult {
    val root = asMap() ?: return StoreBillsResult()
    val bills = root["bills"].asMapList().map { it.toShopCar() }
    val condition = root["condition"].asMap().orEmpty()
    val pageInfo = root["pageInfo"].asMap().orEmpty()
    // The first positive count wins, in order: condition, root, pageInfo. Zero or negative values
    // are skipped, and none gives 0.
    val totals = listOf(condition["totals"].asInt(), root["total"].asInt(), pageInfo["total"].asInt()).firstOrNull { it > 0 } ?: 0
    val totalPages = listOf(
        condition["totalPages"].asInt(),
        condition["totalPage"].asInt(),
        pageInfo["totalPages"].asInt(),
        pageInfo["totalPage"].asInt(),
        root["totalPages"].asInt(),
        root["totalPage"].asInt()
    ).firstOrNull { it > 0 } ?: 0
    // Page size is 10
    val fallbackLastPage = when {
        totalPages > 0 -> page >= totalPages
        // For example, page 3 with totals 25 gives 30 >= 25, so it is the last page.
        totals > 0 -> page * 10 >= totals
        else -> bills.size < 10
    }
    // The last-page flag is read from pageInfo first, then condition, then the computed fallback.
    // stockCount falls back to totals when absent.
    return StoreBillsResult(
        bills = bills,
        condition = StoreCondition(
            totals = totals,
            totalPages = totalPages,
            isLastPage = pageInfo["isLastPage"].asBoolean(condition["isLastPage"].asBoolean(fallbackLastPage)),
            brand = condition["brand"].asStringList(),
            gearbox = condition["gearbox"].asStringList(),
            vehicleMileage = condition["vehicleMileage"].asStringList(),
            priceRate = condition["priceRate"].asStringList(),
            cartype = condition["cartype"].asStringList(),
            driveMode = condition["driveMode"].asStringList(),
            displacement = condition["displacement"].asStringList(),
            fuel = condition["fuel"].asStringList(),
            carport = condition["carport"].asStringList()
        ),
        stockCount = root["stockCount"].asInt(totals)
    )
}

private fun StoreBillsResult.toSmoothPage(pageIndex: Int): SmoothPagedListPage<ShopCar> {
    // A page index below 1 is treated as 1 so the loaded count can never go negative.
    val safePage = pageIndex.coerceAtLeast(1)
    // Rows before this page plus this page's rows. For example, page 3 with 4 bills gives 24.
    val loadedTotal = (safePage - 1) * 10 + bills.size
    val pageCount = condition.totalPages.coerceAtLeast(0)
    // A page is final if the server says so, if it returned fewer than 10 rows, or if a known page
    // count has been reached. For example, a full page 4 of 4 is still last.
    val isLastPage = condition.isLastPage || bills.size < 10 || (pageCount in 1..safePage)
    // Without a known total, keep one more page reachable while more pages remain
    val computedTotal = when {
        // Taking the larger of the reported total and the rows already loaded keeps the total from
        // dropping below what is on screen. For example, totals 25 and page 3 with 6 rows gives
        // 26.
        condition.totals > 0 -> maxOf(condition.totals, loadedTotal)
        isLastPage -> loadedTotal
        // The estimate fills every known page. For example, 5 pages gives 50, or more if more rows
        // already arrived.
        pageCount > 0 -> maxOf(pageCount * 10, loadedTotal)
        else -> loadedTotal + 10
    }
    return SmoothPagedListPage(
        records = bills,
        total = computedTotal,
        totalPages = pageCount,
        pageSize = 10,
        isLastPage = isLastPage,
        raw = this
    )
}
