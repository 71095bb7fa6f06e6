package cn.valrorio.shop.pages.shop.popularize.article.article

import androidx.compose.runtime.MutableState

import cn.valrorio.shop.services.ShopArticlePage
import cn.valrorio.shop.services.ShopArticlePromotionContext
import cn.valrorio.shop.services.shopArticleService

// The first tab lists the store's own articles; the other tabs are paged news channels.
internal suspend fun loadArticlePage(
    category: ArticleChannel,
    index: Int,
    refresh: Boolean,
    state: ArticleChannelState,
    promotion: MutableState<ShopArticlePromotionContext>
): ShopArticlePage = if (index == 0) {
    // The store tab is not paged here: it ignores refresh and the current page.
    shopArticleService.getStoreArticles(promotion.value.storeId)
} else {
    // A refresh restarts at page 1; otherwise it asks for the page after currentPage, e.g. 3 when
    // currentPage is 2.
    shopArticleService.getNews(
        category.channelId,
        if (refresh) 1 else state.currentPage + 1
    )
}
