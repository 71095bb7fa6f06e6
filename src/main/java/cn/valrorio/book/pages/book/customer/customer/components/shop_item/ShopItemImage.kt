/*
 * Holds one image string, first, which defaults to empty.
 */
package cn.valrorio.book.pages.book.customer.customer.components.shop_item

data class ShopItemImage(
    val first: String = ""
)
