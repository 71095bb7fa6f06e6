package cn.valrorio.shop.pages.shop.popularize.poster.preview

/**
 * roundIcon defaults to false, so the icon stays square unless set.
 */
internal data class PosterPreviewAction(
    val key: String,
    val iconRes: Int,
    val text: String,
    val scene: String,
    val roundIcon: Boolean = false
)
