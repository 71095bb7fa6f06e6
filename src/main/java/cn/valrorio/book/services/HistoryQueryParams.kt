package cn.valrorio.book.services

import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef

/**
 * History 查询条件
 */
data class HistoryQueryParams(
    var pageIndex: Int = 1,
    var priceType: Int = 0,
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
    var startDate: String = "",
    var endDate: String = "",
    var selectAll: Boolean = true,
    var ignore: List<Long> = emptyList()
)
