/*
 * Carries a bill id and its settlement data, and picks how to show that data from its name: a
 * single link when the name is "link", an image list when it is "img", otherwise neither.
 */
package cn.valrorio.shop.pages.shop.car.claim_settlement

internal data class ClaimSettlementPageParams(
    val billId: Long = 0L,
    val claimSettlement: ClaimSettlementData = ClaimSettlementData(),
) {
    val link: String
        get() = if (claimSettlement.name == "link") {
            claimSettlement.value.firstOrNull().orEmpty()
        } else {
            ""
        }
    val imageList: List<String>
        get() = if (claimSettlement.name == "img") {
            claimSettlement.value
        } else {
            emptyList()
        }
    /**
     * Checks only the first value, whatever the name, so a list whose first entry is blank counts
     * as having no content.
     */
    val hasReportContent: Boolean
        get() = claimSettlement.value.firstOrNull().orEmpty().isNotBlank()
}
