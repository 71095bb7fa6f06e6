/*
 * Immutable car brand and series fields, all strings with defaults, so any may be omitted.
 */
package cn.valrorio.book.pages.book.customer.customer

data class CustomerFilterBrandSnapshot(
    val brand: String = "",
    val series: String = "",
    val carBrandId: String = "",
    val carSeries: String = "",
    val carSeriesId: String = "",
)
