/*
 * Pairs a brand name and a series name, each with its own id string.
 */
package cn.valrorio.book.pages.book.tips.components

data class TipsBrandInfo(
    val brand: String = "",
    val carBrandId: String = "",
    val series: String = "",
    val carSeriesId: String = ""
)
