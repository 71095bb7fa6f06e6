/*
 * Immutable bill record nested in each fapiao list item, with a default value for every field.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao.item

data class FapiaoBillItemInfo(
    val billId: Long = 0,
    val firstImg: String = "",
    val carVideo: String = "",
    val carSystem: String = "",
    val date: String = "",
)
