/*
 * Chosen store's id and name, which toRouteMap returns as a keyed map.
 */
package cn.valrorio.book.pages.book.common.markets

internal data class MarketChoice(
    val storeId: Long = 0,
    val storeName: String = "",
) {
    fun toRouteMap() = mapOf(
        "storeId" to storeId,
        "storeName" to storeName,
    )
}
