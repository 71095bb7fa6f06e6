package cn.valrorio.shop.pages.shop.car.claim_settlement

/**
 * The claim settlement as the page params carry it: name is "link" (value holds one address) or "img" (value
 * holds the image addresses).
 */
data class ClaimSettlementData(
    val name: String = "",
    val value: List<String> = emptyList()
)
