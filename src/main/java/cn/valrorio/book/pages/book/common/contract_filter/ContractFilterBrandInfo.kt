/*
 * Holds a car brand and series, each with its own id, as strings.
 */
package cn.valrorio.book.pages.book.common.contract_filter

data class ContractFilterBrandInfo(
    val brand: String = "",
    val carBrandId: String = "",
    val carSeries: String = "",
    val carSeriesId: String = "",
)
