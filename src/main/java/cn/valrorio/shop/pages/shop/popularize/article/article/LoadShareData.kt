/*
 * Fetches share data for one article using the promotion context's current value, read at call
 * time rather than captured earlier; the result may be null.
 */
package cn.valrorio.shop.pages.shop.popularize.article.article

import androidx.compose.runtime.MutableState

import cn.valrorio.shop.services.ShopArticle
import cn.valrorio.shop.services.ShopArticlePromotionContext
import cn.valrorio.shop.services.ShopArticleShareData
import cn.valrorio.shop.services.shopArticleService

internal suspend fun loadShareData(
    item: ShopArticle,
    promotion: MutableState<ShopArticlePromotionContext>
): ShopArticleShareData? =
    shopArticleService.getShareData(item, promotion.value)
