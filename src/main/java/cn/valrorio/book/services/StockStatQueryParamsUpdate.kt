/*
 * Bundles an optional set of paging, price, person, label, brand and date filter values into one
 * immutable value object with no behavior of its own. Every property is nullable and defaults to
 * null, so a caller names only the values it sets.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef

/**
 * Because it is a data class, equality, hashing and copy cover all properties. Price and date
 * bounds stay raw strings, and nothing here parses them, checks that a start precedes its end, or
 * relates selectAll to ignore.
 */
data class StockStatQueryParamsUpdate(
    val pageIndex: Int? = null,
    val priceType: Int? = null,
    val startPrice: String? = null,
    val endPrice: String? = null,
    val getcarPersons: List<PersonFilterRef>? = null,
    val payPersons: List<PersonFilterRef>? = null,
    val payeePersons: List<PersonFilterRef>? = null,
    val payAccounts: List<String>? = null,
    val carLabels: List<String>? = null,
    val links: List<LinkBookFilterRef>? = null,
    val kaipiaos: List<String>? = null,
    val hechePersons: List<PersonFilterRef>? = null,
    val churus: List<String>? = null,
    val reports: List<String>? = null,
    val profits: List<String>? = null,
    val items: List<String>? = null,
    val filters: List<String>? = null,
    val customerSources: List<String>? = null,
    val carports: List<String>? = null,
    val getcarChannels: List<String>? = null,
    val saletype: String? = null,
    val loan: List<String>? = null,
    val brandInfo: BrandFilterInfo? = null,
    val dateType: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val startInuseDate: String? = null,
    val endInuseDate: String? = null,
    val selectAll: Boolean? = null,
    val ignore: List<Long>? = null,
)
