/*
 * Holds every setting of one paged, multi-filter query in a single mutable data class: page and
 * price bounds, person and label filter lists, brand and date choices, and options. Every field
 * has a default, so a no-argument instance means page 1, empty strings and lists, the fixed
 * default date type and selectAll true. Prices and dates stay as text and are not parsed here.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef

/**
 * Being a data class, equality, hashCode and copy cover all fields; copy shares the same list
 * objects, and changing any var changes hashCode.
 */
data class ComplexQueryParams(
    var pageIndex: Int = 1,
    var priceType: Int = 0,
    var startPrice: String = "",
    var endPrice: String = "",
    
    // People and record filters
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
    
    // Others
    var carports: List<String> = emptyList(),
    var getcarChannels: List<String> = emptyList(),
    var saletype: String = "",
    var loan: List<String> = emptyList(),
    var brandInfo: BrandFilterInfo = BrandFilterInfo(),
    
    // Date
    var dateType: String = "收车日期",
    var dateRange: ComplexDateRange = ComplexDateRange(),
    var startDate: String = "",
    var endDate: String = "",
    
    // Options
    var selectAll: Boolean = true,
    var ignore: List<String> = emptyList()
)
