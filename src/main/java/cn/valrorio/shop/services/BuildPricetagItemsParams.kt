/*
 * Holds the poster inputs plus customTemplates, with previousItems typed as
 * ShareCarPricetagPreviewItem; every field has a default, so the no-argument constructor works.
 */
package cn.valrorio.shop.services

data class BuildPricetagItemsParams(
    val sourceImageUrls: List<String> = emptyList(),
    val fallbackUrl: String = "",
    val previousItems: List<ShareCarPricetagPreviewItem> = emptyList(),
    val previewHeight: Int = 0,
    val customTemplates: List<PosterPresetTemplate> = emptyList()
)
