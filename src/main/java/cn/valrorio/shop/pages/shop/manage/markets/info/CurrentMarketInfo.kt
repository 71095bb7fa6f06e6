/*
 * Selected store's id and role, defaulting to 0 and an empty string.
 */
package cn.valrorio.shop.pages.shop.manage.markets.info

data class CurrentMarketInfo(
    val storeId : Long = 0,
    val storeRole : String = ""
)
