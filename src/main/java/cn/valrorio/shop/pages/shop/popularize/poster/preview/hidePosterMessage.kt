/*
 * Hides a poster through the poster service with a fixed false flag and returns its String.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.preview

import cn.valrorio.shop.services.shopPosterService

suspend fun hidePosterMessage(posterId: Int, posterType: String): String =
    shopPosterService.hidePoster(posterId, posterType, false)
