/*
 * Favorites a poster through the poster service and passes its nullable Boolean straight back.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.preview

import cn.valrorio.shop.services.shopPosterService

suspend fun requestFavoritePoster(posterId: Int, posterType: String): Boolean? =
    shopPosterService.favoritePoster(posterId, posterType)
