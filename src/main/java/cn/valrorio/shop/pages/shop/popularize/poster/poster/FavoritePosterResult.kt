/*
 * Suspends while shopPosterService favorites the poster, then returns its nullable Boolean result
 * unchanged.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import cn.valrorio.shop.services.shopPosterService

internal suspend fun favoritePosterResult(posterId: Int, posterType: String): Boolean? =
    shopPosterService.favoritePoster(posterId, posterType)
