/*
 * Holds a car map, three wholesale text fields, a maintenance-visibility flag and a scroll
 * position together as one immutable value.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

internal data class WholesaleInfoReturnSnapshot(
    val car: Map<String, Any?>,
    val wholesalePrice: String,
    val wholesaleRemarks: String,
    val wholesaleDate: String,
    val showWholesaleMaintenance: Boolean,
    val scrollPosition: Int,
)
