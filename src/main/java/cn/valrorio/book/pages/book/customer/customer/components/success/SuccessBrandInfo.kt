/*
 * Five string fields describe a brand and its series, with ids kept as text.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

data class SuccessBrandInfo(
    val brand: String = "", val series: String = "", val carBrandId: String = "",
    val carSeries: String = "", val carSeriesId: String = ""
)
