/*
 * Holds the link, title, summary and image for sharing; all default to empty.
 */
package cn.valrorio.shop.services

data class ShopArticleShareData(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
)
