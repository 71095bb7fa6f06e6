/*
 * Pair of text fields, both defaulted, so it can be built without arguments.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.details

data class DetailsCarSystemText(
    val name1:String = "",
    val name2:String = "",
)
