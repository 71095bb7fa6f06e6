/*
 * Gathers paging, price, date, person, brand and list filters for a query into one mutable data
 * class. Every field has a default, so callers can build it with no arguments and set only the
 * fields they need.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef

/**
 * As a data class with var fields, equals and hashCode follow current values, and copy() shares
 * the same list and brand objects rather than duplicating them. By default pageIndex is 1, prices
 * and dates are empty strings, and selectAll is true with an empty ignore list.
 */
data class AllQueryParams(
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
  var brandInfo: BrandFilterInfo = createEmptyBrandInfo(),
  var dateType: String = "收车日期",
  var startDate: String = "",
  var endDate: String = "",
  var startInuseDate: String = "",
  var endInuseDate: String = "",
  var selectAll: Boolean = true,
  var ignore: List<Long> = emptyList()
)
