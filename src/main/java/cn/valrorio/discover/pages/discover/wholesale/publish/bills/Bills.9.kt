package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.components.StockItemBig
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One bill row. The whole row is clickable, with a divider below it.
 */
@Composable
private fun StockBillItem(
    item: Bill,
    onClick: () -> Unit
) {
    // The role falls back from the bill, to the current book, to "成员", so it is never blank.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 使用 StockItemBig 组件显示详细信息
        StockItemBig(
            item = item,
            showModel = false,
            bookRole = item.bookRole.ifBlank { getBookManagerService().book.bookRole.ifBlank { "成员" } },
            modifier = Modifier.fillMaxWidth()
        )
        DividerLine()
    }
}

private suspend fun checkWholesaleCar(userId: Long, billId: Long): CheckCarResult {
    // The post runs on IO so the caller's dispatcher is not blocked.
    val res = withContext(Dispatchers.IO) {
        getHttpManager().post(
            url = "wholesale/check/car",
            data = mapOf("userId" to userId, "billId" to billId)
        )
    }
    // Returns the response code and message without checking them, so the caller decides on
    // failure.
    return CheckCarResult(code = res.responseCode(), msg = res["msg"].asString())
}

private fun Map<String, Any?>.toBillsPageParams(): BillsPageParams {
    val data = this["data"].asMap()
    // Prefer the nested "data" map, then "params", then the map itself, so all three shapes yield
    // bookId and bookName.
    val payload = data ?: this["params"].asMap() ?: this
    return BillsPageParams(
        bookId = payload["bookId"].asLong(),
        bookName = payload["bookName"].asString()
    )
}

/**
 * Only non-default values become chips, in this fixed order. The sort "收车日期从近到远" and the brand
 * "全部" or blank count as no choice. People come from getcarPersons, not getcarPerson.
 */
private fun buildSelectedFilters(params: StockFilterParams): List<SelectedFilterItem> {
    val items = mutableListOf<SelectedFilterItem>()
    if (params.getcarPersons.isNotEmpty()) items += SelectedFilterItem("收车人", persons = params.getcarPersons)
    if (params.positive != "收车日期从近到远") items += SelectedFilterItem("排序方式", single = params.positive)
    if (params.brand != "全部" && params.brand.isNotBlank()) items += SelectedFilterItem("车辆品牌", single = params.brand)
    if (params.filters.isNotEmpty()) items += SelectedFilterItem("筛选", multi = params.filters)
    if (params.getcarChannels.isNotEmpty()) items += SelectedFilterItem("收车渠道", multi = params.getcarChannels)
    if (params.carLabels.isNotEmpty()) items += SelectedFilterItem("车辆标签", multi = params.carLabels)
    if (params.carports.isNotEmpty()) items += SelectedFilterItem("车库位置", multi = params.carports)
    return items
}

/**
 * A copy() call alone would keep the same nested BrandFilterInfo and PersonFilterRef objects.
 * Rebuilding them lets the copy's brand and person fields be changed without touching the
 * receiver.
 */
private fun StockFilterParams.copyStockParams(): StockFilterParams {
    return copy(
        brandInfo = BrandFilterInfo(
            brand = brandInfo.brand,
            carBrandId = brandInfo.carBrandId,
            series = brandInfo.series,
            carSeriesId = brandInfo.carSeriesId
        ),
        getcarPerson = PersonFilterRef(name = getcarPerson.name, userId = getcarPerson.userId),
        getcarPersons = getcarPersons.map { PersonFilterRef(name = it.name, userId = it.userId) },
        hechePersons = hechePersons.map { PersonFilterRef(name = it.name, userId = it.userId) }
    )
}

/**
 * Overwrites this instance field by field from source. BrandFilterInfo and the person refs are
 * rebuilt, so later edits to them do not reach source; the other list fields are assigned as they
 * are.
 */
private fun StockFilterParams.applyFrom(source: StockFilterParams) {
    pageIndex = source.pageIndex
    brand = source.brand
    brandInfo = BrandFilterInfo(
        brand = source.brandInfo.brand,
        carBrandId = source.brandInfo.carBrandId,
        series = source.brandInfo.series,
        carSeriesId = source.brandInfo.carSeriesId
    )
    location = source.location
    carport = source.carport
    carports = source.carports
    getcarChannel = source.getcarChannel
    getcarChannels = source.getcarChannels
    customerSources = source.customerSources
    payAccounts = source.payAccounts
    items = source.items
    filter = source.filter
    filters = source.filters
    getcarPerson = PersonFilterRef(name = source.getcarPerson.name, userId = source.getcarPerson.userId)
    getcarPersons = source.getcarPersons.map { PersonFilterRef(name = it.name, userId = it.userId) }
    hechePersons = source.hechePersons.map { PersonFilterRef(name = it.name, userId = it.userId) }
    churus = source.churus
    reports = source.reports
    profits = source.profits
    carLabels = source.carLabels
    saletype = source.saletype
    loan = source.loan
    links = source.links
    kaipiaos = source.kaipiaos
    positive = source.positive
    search = source.search
    dateType = source.dateType
    startDate = source.startDate
    endDate = source.endDate
    startInuseDate = source.startInuseDate
    endInuseDate = source.endInuseDate
}
