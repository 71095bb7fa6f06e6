package cn.valrorio.book.pages.book.common.sold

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
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.getDisplayService

/**
 * Holds filter state per scene and book for the whole process. Entries are never removed here.
 */
private val soldSceneParamsCache = mutableMapOf<String, SoldFilterParams>()

@Composable
private fun SoldEmptyState(
    loading: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.padding(top = 60.dp).size(32.dp),
                color = colorResource(id = R.color.color_C40000),
                strokeWidth = 3.dp,
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.no_data),
                contentDescription = null,
                modifier = Modifier.padding(top = 40.dp).size(140.dp),
                contentScale = ContentScale.Fit,
            )
            Text(
                text = "暂无已售车辆",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(id = R.color.color_DCDCDC),
                fontSize = getDisplayService().getFontSize(15f).sp,
            )
        }
    }
}

/**
 * For selectedIds, an empty list counts as missing, so the next key is tried, ending with an empty
 * list. A missing targetId becomes -1.
 */
private fun Map<String, Any?>.toCommonSoldRouteState(): CommonSoldRouteState {
    return CommonSoldRouteState(
        selectedType = (this["selectedType"]).asString(),
        selected = (this["selected"]).asBoolean(),
        targetId = (this["targetId"]).asLong(-1L),
        bookId = (this["bookId"]).asLong(),
        wholesale = (this["wholesale"]).asBoolean(),
        selectedIds = ((this["selectedIds"]).asLongList()
            ?.takeIf { it.isNotEmpty() }
            ?: (this["selectedIdsParam"]).asLongList()
                ?.takeIf { it.isNotEmpty() }
            ?: (this["selectedBillIds"]).asLongList()
                ?.takeIf { it.isNotEmpty() }
            ?: emptyList()),
    )
}

/**
 * Uses the first nested map found under params, param or data, and otherwise the map itself.
 */
private fun Map<String, Any?>.unwrapCommonSoldRouteParams(): Map<String, Any?> {
    return (this["params"]).asMap()
        ?: (this["param"]).asMap()
        ?: (this["data"]).asMap()
        ?: this
}

/**
 * Drops ids that are zero or negative and repeats, keeping the first occurrence in order. For
 * example, [3, 0, 3, -1, 5] becomes [3, 5].
 */
private fun normalizeSoldIds(ids: List<Long>): List<Long> {
    val result = mutableListOf<Long>()
    ids.forEach { id ->
        if (id > 0L && id !in result) {
            result += id
        }
    }
    return result
}

/**
 * Returns null for a blank scene key or a non-positive book id, so reads then return null and
 * writes are skipped. For example, scene "sold" with book 12 gives "sold:12".
 */
private fun soldSceneCacheKey(sceneKey: String, bookId: Long): String? =
    sceneKey.takeIf { it.isNotBlank() && bookId > 0L }?.let { "$it:$bookId" }

/**
 * Hands out a copy so the caller's later edits do not change the cached entry.
 */
private fun readSoldSceneParams(sceneKey: String, bookId: Long): SoldFilterParams? =
    soldSceneCacheKey(sceneKey, bookId)?.let { key ->
        soldSceneParamsCache[key]?.commonSoldCopy()
    }

/**
 * Stores a copy so later edits to the caller's params do not reach the cache.
 */
private fun writeSoldSceneParams(sceneKey: String, bookId: Long, params: SoldFilterParams) {
    soldSceneCacheKey(sceneKey, bookId)?.let { key ->
        soldSceneParamsCache[key] = params.commonSoldCopy()
    }
}

/**
 * Copies brand info and the person fields element by element. The other list fields stay shared
 * with the source.
 */
private fun SoldFilterParams.commonSoldCopy(): SoldFilterParams {
    return copy(
        brandInfo = brandInfo.copy(),
        getcarPerson = getcarPerson.copy(),
        getcarPersons = getcarPersons.map { it.copy() },
        salePerson = salePerson.copy(),
        salePersons = salePersons.map { it.copy() },
        hechePersons = hechePersons.map { it.copy() },
    )
}

/**
 * Overwrites the receiver in place. Nested person and brand objects are copied, so the two params
 * never share them.
 */
private fun SoldFilterParams.applyCommonSoldParamsFrom(source: SoldFilterParams) {
    pageIndex = source.pageIndex
    location = source.location
    carport = source.carport
    carports = source.carports
    getcarChannel = source.getcarChannel
    getcarChannels = source.getcarChannels
    customerSources = source.customerSources
    payAccounts = source.payAccounts
    items = source.items
    brand = source.brand
    brandInfo = source.brandInfo.copy()
    getcarPerson = source.getcarPerson.copy()
    getcarPersons = source.getcarPersons.map { it.copy() }
    salePerson = source.salePerson.copy()
    salePersons = source.salePersons.map { it.copy() }
    churus = source.churus
    reports = source.reports
    carLabels = source.carLabels
    positive = source.positive
    filter = source.filter
    filters = source.filters
    saletype = source.saletype
    loan = source.loan
    links = source.links
    kaipiaos = source.kaipiaos
    hechePersons = source.hechePersons.map { it.copy() }
    search = source.search
    dateType = source.dateType
    startDate = source.startDate
    endDate = source.endDate
    startInuseDate = source.startInuseDate
    endInuseDate = source.endInuseDate
    profit = source.profit
}

// Picks the most frequent car type; every type other than truck or motorcycle counts as a private car,
// and ties favour private cars over trucks and both over motorcycles.
private fun resolveSoldCarType(bills: List<Bill>): String {
    val privateCarCount = bills.count { it.carType != "卡车货车" && it.carType != "摩托车" }
    val truckCount = bills.count { it.carType == "卡车货车" }
    val motorcycleCount = bills.count { it.carType == "摩托车" }
    var result = if (truckCount > privateCarCount) "卡车货车" else "私家车"
    if (motorcycleCount > privateCarCount && motorcycleCount > truckCount) {
        result = "摩托车"
    }
    return result
}

/**
 * The index keeps keys distinct for bills with equal fields. The click flag changes the key when
 * the bill is toggled.
 */
private fun Bill.commonSoldRenderKey(index: Int): String =
    listOf(
        bookId,
        billId,
        index,
        carVIN,
        licenseNumber,
        carSystem,
        if (click) "1" else "0",
    ).joinToString(separator = "_")
