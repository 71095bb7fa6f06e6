/*
 * Bundles the inputs for a preview download: user and store ids, share name, fuzzy price type,
 * optional poster and price-tag templates, image and config selections, source shop data and the
 * car items.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarSourceShop

/**
 * Every property has a default, so a no-argument payload has mode "poster", zero ids and null
 * templates.
 */
data class PreviewDownloadPayload(
    val mode: String = "poster",
    val userId: Long = 0,
    val storeId: Long = 0,
    val shareName: String = "",
    val fuzzyPriceType: Int = 0,
    val posterTemplate: PreviewDownloadTemplateItem? = null,
    val pricetagTemplate: PreviewDownloadTemplateItem? = null,
    val imageSelections: List<ShareCarImageSelection> = emptyList(),
    val configSelections: List<ShareCarConfigSelection> = emptyList(),
    val shopData: ShareCarSourceShop = ShareCarSourceShop(),
    val list: List<PreviewDownloadCarItem> = emptyList()
)
