/*
 * Pairs two strings, name1 and name2, in a private data class where both have default values.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.preview

private data class PreviewCarSystemText(
    val name1: String = "", val name2: String = ""
)
