/*
 * Carries the claim settlement page's inputs as one immutable value. As a data class, it has
 * structural equality and copy(), so a caller can change single fields by name.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

/**
 * Every field has a default. Ids are 0L, text fields other than type are empty, rawClaimSettlement
 * is null and claimSettlement is a fresh ClaimSettlementData().
 */
data class ClaimSettlementPageParams(
    val type: String = "查看",
    val billId: Long = 0L,
    val bookId: Long = 0L,
    val carSystem: String = "",
    val billType: String = "",
    val firstLicenceDate: String = "",
    val departureDate: String = "",
    val carType: String = "",
    val truckType: String = "",
    val seatCount: String = "",
    val headerPrice: String = "",
    val isXny: Boolean = false,
    val claimSettlement: ClaimSettlementData = ClaimSettlementData(),
    val rawClaimSettlement: Any? = null,
    val canModifyInfo: Boolean = true,
    val modifyClaimSettlement: Boolean = true,
    val callbackId: String = "",
    val closed: Boolean = false,
    val targetName: String = "",
    val hasTarget: Boolean = false,
    val hasOverviewAuthOverride: Boolean = false,
    val overviewAuthOverride: Boolean = true,
)
