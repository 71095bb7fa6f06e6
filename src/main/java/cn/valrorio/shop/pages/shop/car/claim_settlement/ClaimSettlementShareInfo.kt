/*
 * Immutable share payload of link, title, summary and image URL strings, each optional.
 */
package cn.valrorio.shop.pages.shop.car.claim_settlement

internal data class ClaimSettlementShareInfo(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = ""
)
