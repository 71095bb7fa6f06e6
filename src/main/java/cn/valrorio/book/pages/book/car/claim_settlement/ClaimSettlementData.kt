package cn.valrorio.book.pages.book.car.claim_settlement

/**
 * The claim settlement record of a bill: name is "link" (value holds one address) or "img" (value holds the
 * image addresses).
 */
data class ClaimSettlementData(
    val name: String = "",
    val value: List<String> = emptyList()
)
