/*
 * Holds a car brand and series together with their string ids, all empty by default.
 */
package cn.valrorio.book.pages.book.contract.contract

data class ContractBrandInfo(
    val brand: String = "",
    val carBrandId: String = "",
    val carSeries: String = "",
    val carSeriesId: String = "",
)
