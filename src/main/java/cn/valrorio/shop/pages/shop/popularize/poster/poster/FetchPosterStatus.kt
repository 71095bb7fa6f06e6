/*
 * Asks the shared shop poster service for one poster's status by id and type, returning its
 * nullable result unchanged.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import cn.valrorio.shop.services.ShopPosterStatus
import cn.valrorio.shop.services.shopPosterService

internal suspend fun fetchPosterStatus(
    posterId: Int,
    posterType: String,
): ShopPosterStatus? = shopPosterService.getPosterStatus(posterId, posterType)
