/*
 * Pairs the url to display with a flag telling whether the image counts as long.
 */
package cn.valrorio.common.pages.common.image_preview

internal data class ImagePreviewDisplayInfo(
    val displayUrl: String,
    val isLongImage: Boolean
)
