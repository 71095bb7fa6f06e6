/*
 * Holds a page's route arguments; defaults give blank strings, zero ids, modify rights on and no
 * target, closed state or overview-auth override.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

internal data class InsurancePolicyRouteState(
    val type: String = "",
    val billId: Long = 0L,
    val bookId: Long = 0L,
    val insurancePolicy: InsurancePolicyData = InsurancePolicyData(),
    val modifyAuth: Boolean = true,
    val callbackId: String = "",
    val targetName: String = "",
    val hasTarget: Boolean = false,
    val closed: Boolean = false,
    val hasOverviewAuthOverride: Boolean = false,
    val overviewAuthOverride: Boolean = true,
)
