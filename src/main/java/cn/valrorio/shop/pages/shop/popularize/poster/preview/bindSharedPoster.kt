/*
 * Passes the share token's id and the poster id to the poster service and returns its Boolean.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.preview

import cn.valrorio.shop.services.ShareTokenInfo
import cn.valrorio.shop.services.shopPosterService

suspend fun bindSharedPoster(posterId: Int, shareTokenDelegate: ShareTokenInfo): Boolean =
    shopPosterService.bindPosterId(shareTokenDelegate.id, posterId)
