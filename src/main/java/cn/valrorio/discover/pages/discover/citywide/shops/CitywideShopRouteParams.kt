/*
 * Shop route arguments; the defaults are the given type, user id 0 and an empty car.
 */
package cn.valrorio.discover.pages.discover.citywide.shops

internal data class CitywideShopRouteParams(
    val type: String = "查看",
    val userId: Long = 0,
    val car: Map<String, Any?> = emptyMap(),
)
