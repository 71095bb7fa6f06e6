/*
 * Share payload whose texts default to empty, with item display off.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

data class ClaimSettlementShareInfo(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val showItems: Boolean = false
)
