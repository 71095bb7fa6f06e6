/*
 * Paging state for an article list, replaced through data-class copies.
 */
package cn.valrorio.shop.pages.shop.popularize.article.article

import cn.valrorio.shop.services.ShopArticle

/**
 * Defaults give an empty list at page zero, not loading.
 */
data class ArticleChannelState(
    val articles: List<ShopArticle> = emptyList(),
    val currentPage: Int = 0,
    val lastPage: Boolean = false,
    val loading: Boolean = false,
    val loaded: Boolean = false,
)
