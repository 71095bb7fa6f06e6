/*
 * Describes one poster action entry; roundIcon is false unless given.
 */
package cn.valrorio.shop.pages.shop.share.preview.shop_poster

data class ShopPosterActionItem(
    val key: String,
    val icon: Int,
    val text: String,
    val action: Int,
    val roundIcon: Boolean = false
)
