/*
 * Holds a channel name and identifier, compared by value as a data class.
 */
package cn.valrorio.shop.pages.shop.popularize.article.article

data class ArticleChannel(val name: String, val channelId: String)
