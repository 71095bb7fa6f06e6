/*
 * Immutable page input: its type is passed to each row, and the whole value goes to the click
 * handler.
 */
package cn.valrorio.shop.pages.shop.car.share.stores

data class ShareStoresPageParams(
    val valid: Boolean,
    val type: String = "",
    val sourceShop: Map<String, Any?> = emptyMap(),
    val list: List<Map<String, Any?>> = emptyList()
)
