/*
 * A named poster category holding its ShopPosterItem list, top and bottom integers, and a hidden
 * flag that defaults to false.
 */
package cn.valrorio.common.models

data class ShopPosterCategory(
    val id: Int = 0,
    val name: String = "",
    val list: List<ShopPosterItem> = emptyList(),
    val top: Int = 0,
    val bottom: Int = 0,
    val isHidden: Boolean = false
)
