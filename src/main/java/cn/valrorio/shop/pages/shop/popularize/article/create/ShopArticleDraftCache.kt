/*
 * Keeps at most one article draft in process memory for later reuse.
 */
package cn.valrorio.shop.pages.shop.popularize.article.create

import cn.valrorio.shop.services.ShopArticle

internal object ShopArticleDraftCache {
    private var draft: ShopArticle? = null

    fun save(article: ShopArticle) {
        draft = article
    }

    fun consume(fallback: ShopArticle): ShopArticle {
        val cached = draft
        // Cleared before matching, so a mismatched draft is discarded too.
        draft = null
        return cached?.takeIf { it.id == fallback.id } ?: fallback
    }

    fun clear() {
        draft = null
    }
}
