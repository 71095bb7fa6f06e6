/*
 * Holds the filter state for a sold-statistics query: a page index, a price type and range, a date
 * type with two date ranges, person, link and brand filters, many string-list filters, a sale
 * type, and a select-all flag paired with a list of Long values. Every property is a mutable var
 * with a default, so a no-argument instance starts on page 1 with price type 1, empty strings and
 * lists, and selectAll true. copyData gives a caller a copy whose collections are not shared with
 * the source, so it can edit one instance without touching the other.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef

/**
 * Prices and dates are held as strings that default to empty, while dateType defaults to a fixed
 * non-empty label. copyData rebuilds all nineteen list properties: it runs copy() on each
 * filter-reference element and on brandInfo, and copies the plain string and Long lists with
 * toList().
 */
data class SoldStatQueryParams(
    var pageIndex: Int = 1,
    var priceType: Int = 1,
    var startPrice: String = "",
    var endPrice: String = "",
    var getcarPersons: List<PersonFilterRef> = emptyList(),
    var salePersons: List<PersonFilterRef> = emptyList(),
    var payPersons: List<PersonFilterRef> = emptyList(),
    var payeePersons: List<PersonFilterRef> = emptyList(),
    var payAccounts: List<String> = emptyList(),
    var carLabels: List<String> = emptyList(),
    var links: List<LinkBookFilterRef> = emptyList(),
    var kaipiaos: List<String> = emptyList(),
    var hechePersons: List<PersonFilterRef> = emptyList(),
    var churus: List<String> = emptyList(),
    var reports: List<String> = emptyList(),
    var profits: List<String> = emptyList(),
    var items: List<String> = emptyList(),
    var filters: List<String> = emptyList(),
    var customerSources: List<String> = emptyList(),
    var carports: List<String> = emptyList(),
    var getcarChannels: List<String> = emptyList(),
    var saletype: String = "",
    var loan: List<String> = emptyList(),
    var brandInfo: BrandFilterInfo = BrandFilterInfo(),
    var dateType: String = "\u9500\u552E\u65E5\u671F",
    var startDate: String = "",
    var endDate: String = "",
    var startInuseDate: String = "",
    var endInuseDate: String = "",
    var selectAll: Boolean = true,
    var ignore: List<Long> = emptyList()
) {
    /**
     * Copies the data model including its lists, filter references and brand info.
     *
     * `data class` `copy()` is shallow: every property (including lists) ends
     * up shared with the original. Call this instead of `copy()` whenever the
     * data must be independent of its source.
     */
    fun copyData(): SoldStatQueryParams = copy(
        getcarPersons = getcarPersons.map { it.copy() },
        salePersons = salePersons.map { it.copy() },
        payPersons = payPersons.map { it.copy() },
        payeePersons = payeePersons.map { it.copy() },
        payAccounts = payAccounts.toList(),
        carLabels = carLabels.toList(),
        links = links.map { it.copy() },
        kaipiaos = kaipiaos.toList(),
        hechePersons = hechePersons.map { it.copy() },
        churus = churus.toList(),
        reports = reports.toList(),
        profits = profits.toList(),
        items = items.toList(),
        filters = filters.toList(),
        customerSources = customerSources.toList(),
        carports = carports.toList(),
        getcarChannels = getcarChannels.toList(),
        loan = loan.toList(),
        brandInfo = brandInfo.copy(),
        ignore = ignore.toList()
    )
}
