/*
 * Holds one immutable state snapshot, and every field has a default, so updates are made through
 * copy.
 */
package cn.valrorio.book.pages.book.car.guarantee

/**
 * By default hasOverviewAuthOverride is false while overviewAuthOverride is true.
 */
internal data class GuaranteeRouteState(
    val item: String = "",
    val itemId: Long = 0L,
    val callbackId: String = "",
    val book: GuaranteeBookData = GuaranteeBookData(),
    val hasTarget: Boolean = false,
    val targetName: String = "",
    val targetBookRole: String = "",
    val closed: Boolean = false,
    val hasOverviewAuthOverride: Boolean = false,
    val overviewAuthOverride: Boolean = true,
    val searchText: String = ""
)
