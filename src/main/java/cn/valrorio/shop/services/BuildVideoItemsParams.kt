/*
 * Holds image URLs, a fallback URL, previewHeight and customBgUrls, all with defaults; unlike the
 * poster and pricetag params, it carries no previousItems.
 */
package cn.valrorio.shop.services

data class BuildVideoItemsParams(
    val sourceImageUrls: List<String> = emptyList(),
    val fallbackUrl: String = "",
    val previewHeight: Int = 0,
    val customBgUrls: List<String> = emptyList()
)
