package cn.valrorio.book.pages.book.common.stock

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.services.getDisplayService

@Composable
private fun StockEmptyState(
    loading: Boolean,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(top = 60.dp)
                    .size(32.dp),
                color = colorResource(id = R.color.color_C40000),
                strokeWidth = 3.dp
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.no_data),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 40.dp)
                    .size(140.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = "暂无库存车辆",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(id = R.color.color_DCDCDC),
                fontSize = getDisplayService().getFontSize(15f).sp
            )
        }
    }
}

// Filter params remembered per scene and book
private val stockSceneParamsCache = mutableMapOf<String, StockFilterParams>()

private fun Map<String, Any?>.toCommonStockRouteState(): CommonStockRouteState {
    // Falls back through the three keys in order; a present but empty list under an earlier key
    // still yields to the next one.
    val selectedIds = this["selectedIds"].asLongList()
        .ifEmpty { this["selectedIdsParam"].asLongList() }
        .ifEmpty { this["selectedBillIds"].asLongList() }
    return CommonStockRouteState(
        selectedType = this["selectedType"].asString(),
        selected = this["selected"].asBoolean(),
        targetId = this["targetId"].asLong(-1L),
        bookId = this["bookId"].asLong(),
        wholesale = this["wholesale"].asBoolean(),
        selectedIds = selectedIds
    )
}

private fun Map<String, Any?>.unwrapCommonStockRouteParams(): Map<String, Any?> {
    // Nested params under "params", "param" or "data" win in that order; with none present the map
    // itself is read.
    return (this["params"].asMap()
        ?: this["param"].asMap()
        ?: this["data"].asMap()
        ?: this) as Map<String, Any?>
}

private fun normalizeStockIds(ids: List<Long>): List<Long> {
    val result = mutableListOf<Long>()
    ids.forEach { id ->
        if (id > 0L && !result.contains(id)) {
            result.add(id)
        }
    }
    return result
}

private fun stockSceneCacheKey(sceneKey: String, bookId: Long): String? {
    // Returns null for a blank scene or a non-positive book, so such calls neither read nor write
    // the cache.
    return sceneKey
        .takeIf { it.isNotBlank() && bookId > 0L }
        ?.let { "$it:$bookId" }
}

private fun readStockSceneParams(sceneKey: String, bookId: Long): StockFilterParams? {
    val key = stockSceneCacheKey(sceneKey, bookId) ?: return null
    // Hands out a copy, so callers editing the result never change the cached entry.
    return stockSceneParamsCache[key]?.copyCommonStockParams()
}

private fun writeStockSceneParams(sceneKey: String, bookId: Long, params: StockFilterParams) {
    val key = stockSceneCacheKey(sceneKey, bookId) ?: return
    // Stores a copy so later edits to the caller's params do not leak into the cache.
    stockSceneParamsCache[key] = params.copyCommonStockParams()
}

// Most frequent car type among the bills; ties go to 私家车, then 卡车货车
private fun resolveStockCarType(bills: List<Bill>): String {
    var privateCount = 0
    var cardCount = 0
    var motoCount = 0
    // Any carType other than the two named ones, including blank, counts toward 私家车; an empty list
    // returns 私家车.
    bills.forEach { bill ->
        when (bill.carType) {
            "卡车货车" -> cardCount++
            "摩托车" -> motoCount++
            else -> privateCount++
        }
    }
    return when {
        // Trucks need a strict lead over 私家车 but only a tie with 摩托车; motorcycles need a strict
        // lead over both, so any tie involving 私家车 falls to it.
        cardCount > privateCount && cardCount >= motoCount -> "卡车货车"
        motoCount > privateCount && motoCount > cardCount -> "摩托车"
        else -> "私家车"
    }
}

private fun buildStockSelectedFilters(params: StockFilterParams): List<StockSelectedFilterItem> {
    val items = mutableListOf<StockSelectedFilterItem>()
    // The default brand "全部" and a blank brand produce no chip.
    if (params.brand != "全部" && params.brand.isNotBlank()) {
        items.add(StockSelectedFilterItem(name = "车辆品牌", selected = params.brand))
    }
    if (params.getcarPersons.isNotEmpty()) {
        items.add(StockSelectedFilterItem(name = "收车人", selectedInts = params.getcarPersons))
    }
    // The default order, newest collection date first, produces no chip; any other sort is shown.
    if (params.positive != "收车日期从近到远") {
        items.add(StockSelectedFilterItem(name = "排序方式", selected = params.positive))
    }
    if (params.filters.isNotEmpty()) {
        items.add(StockSelectedFilterItem(name = "筛选", selectedList = params.filters))
    }
    if (params.getcarChannels.isNotEmpty()) {
        items.add(StockSelectedFilterItem(name = "收车渠道", selectedList = params.getcarChannels))
    }
    if (params.carLabels.isNotEmpty()) {
        items.add(StockSelectedFilterItem(name = "车辆标签", selectedList = params.carLabels))
    }
    if (params.carports.isNotEmpty()) {
        items.add(StockSelectedFilterItem(name = "车库位置", selectedList = params.carports))
    }
    return items
}

private fun List<Bill>.applyCommonStockLocalSort(positive: String): List<Bill> {
    return when (positive) {
        "成本价从低到高" -> sortedBy { it.allCost.value }
        "成本价从高到低" -> sortedByDescending { it.allCost.value }
        "收车日期从远到近" -> sortedBy { it.getCarDate.commonStockDateKey() }
        "首次上牌日期从近到远" -> sortedByDescending { it.firstLicenceDate.commonStockLicenceDateKey() }
        "首次上牌日期从远到近" -> sortedBy { it.firstLicenceDate.commonStockLicenceDateKey() }
        else -> sortedByDescending { it.getCarDate.commonStockDateKey() }
    }
}

private fun String.commonStockDateKey(): String {
    val trimmed = trim()
    val normalized = trimmed.replace("/", "-")
    // Both separator forms map to the same key, so "2023/05/01" and "2023-05-01" compare equal;
    // all-dash placeholders and blanks become "", which sorts first ascending and last descending.
    return if (normalized.isBlank() || trimmed == "----/--/--" || trimmed == "----/--") {
        ""
    } else {
        normalized
    }
}

private fun String.commonStockLicenceDateKey(): String {
    val normalized = commonStockDateKey()
    if (normalized.isBlank() || normalized == "新车未上牌") {
        return ""
    }
    // A 7-character month such as "2023-05" becomes "2023-05-01", so it sorts with full dates
    // instead of before every day in that month.
    return if (normalized.length == 7) "$normalized-01" else normalized
}

private fun BrandFilterInfo.toCommonStockBrandText(): String {
    // Falls back to "全部" when both fields are blank, the same value buildStockSelectedFilters
    // treats as no brand filter.
    return when {
        brand.isNotBlank() && series.isNotBlank() -> "$brand $series"
        brand.isNotBlank() -> brand
        series.isNotBlank() -> series
        else -> "全部"
    }
}
