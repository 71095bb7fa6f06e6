/*
 * Sends a share request for a poster and returns the service's Boolean.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.preview

import cn.valrorio.shop.services.shopPosterService

suspend fun sharePosterRequest(posterId: Int, posterType: String): Boolean =
    shopPosterService.sharePoster(posterId, posterType)
