/*
 * Routes a save to modifyArticle when editing, or to addArticle under storeId when creating, so
 * storeId goes unused when editing.
 */
package cn.valrorio.shop.pages.shop.popularize.article.create

import cn.valrorio.shop.services.ShopArticle
import cn.valrorio.shop.services.ShopArticleMutationResult
import cn.valrorio.shop.services.shopArticleService

suspend fun saveArticle(
    isEdit: Boolean,
    article: ShopArticle,
    storeId: Long,
): ShopArticleMutationResult = if (isEdit) {
    shopArticleService.modifyArticle(article)
} else {
    shopArticleService.addArticle(storeId, article)
}
