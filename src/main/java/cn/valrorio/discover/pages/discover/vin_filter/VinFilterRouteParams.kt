/*
 * Route arguments for the screen; every field has a default, so any may be omitted.
 */
package cn.valrorio.discover.pages.discover.vin_filter

internal data class VinFilterRouteParams(
    val type: String = "选择",
    val vin: String = "",
    val token: String = "",
    val idsPayload: String = "",
    val recordId: Int = 0,
)
