/*
 * Immutable value holding an image string and car system text, both empty by default.
 */
package cn.valrorio.book.pages.book.shenpi.select.item

data class ItemShenpiBill(
    val firstImg: String = "",
    val carSystem: String = ""
)
