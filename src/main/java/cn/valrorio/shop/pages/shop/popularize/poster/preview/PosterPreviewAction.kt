package cn.valrorio.shop.pages.shop.popularize.poster.preview

/**
 * Private to this file; roundIcon defaults to false, so the icon stays square unless set.
 */
private data class PosterPreviewAction(
    val key: String,
    val iconRes: Int,
    val text: String,
    val scene: String,
    val roundIcon: Boolean = false
)
