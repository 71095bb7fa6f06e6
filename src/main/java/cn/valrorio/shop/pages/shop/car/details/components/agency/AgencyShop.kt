/*
 * Immutable store record whose fields all default, allowing no-argument construction.
 */
package cn.valrorio.shop.pages.shop.car.details.components.agency

data class AgencyShop(
    val storeId: Long = 0L,
    val storeRole: String = "",
    val market: Boolean = false
)
