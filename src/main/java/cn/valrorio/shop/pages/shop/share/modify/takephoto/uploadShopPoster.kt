/*
 * Registers an already uploaded poster URL for a store; the result may be null.
 */
package cn.valrorio.shop.pages.shop.share.modify.takephoto

import cn.valrorio.common.models.ShopPosterItem
import cn.valrorio.shop.services.shopPosterService

internal suspend fun uploadShopPoster(
    uploadedUrl: String,
    storeId: Long
): ShopPosterItem? = shopPosterService.uploadPoster(uploadedUrl, storeId)
