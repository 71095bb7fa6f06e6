/*
 * Holds source image URLs, a fallback URL, earlier ShareCarPosterPreviewItem entries and a preview
 * height; every field has a default, so callers may omit any of them.
 */
package cn.valrorio.shop.services

data class BuildPosterItemsParams(
    val sourceImageUrls: List<String> = emptyList(),
    val fallbackUrl: String = "",
    val previousItems: List<ShareCarPosterPreviewItem> = emptyList(),
    val previewHeight: Int = 0
)
