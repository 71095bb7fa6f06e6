/*
 * Suspends while shopPosterService hides the poster with the deleted flag, then returns its
 * message string.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import cn.valrorio.shop.services.shopPosterService

internal suspend fun hidePosterResultMessage(posterId: Int, posterType: String, deleted: Boolean): String =
    shopPosterService.hidePoster(posterId, posterType, deleted)
