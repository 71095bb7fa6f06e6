/*
 * Requests a poster QR code for the target shop in the given language.
 */
package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.userService

internal suspend fun requestNewQr(targetShop: Shop?, nextLang: String): String {
    // A non-positive userId falls back to runtimeUserId.
    val currentUserId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    // A null shop or storeId sends 0.
    val storeId = targetShop?.storeId?.toLong() ?: 0L
    return requestPosterQrCode(currentUserId, storeId, nextLang)
}
