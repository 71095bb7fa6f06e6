/*
 * Holds one page of articles together with its paging counts.
 */
package cn.valrorio.shop.services

/**
 * 文章分页结果，保留总页数用于判断是否还有更多。
 */
data class ShopArticlePage(
    val articles: List<ShopArticle> = emptyList(),
    val currentPage: Int = 1,
    val allPages: Int = 1,
    val allNum: Int = 0
) {
    /**
     * True on page 3 of 3, or whenever allPages is 0 or less.
     */
    val lastPage: Boolean
        get() = currentPage >= allPages
}
