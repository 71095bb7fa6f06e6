/*
 * Holds dp sizes and offsets for a camera area and footer on a screen.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.takephoto

/**
 * By default the 667 camera height plus the 145 footer height equals the 812 screen height.
 */
internal data class PosterTakephotoLayout(
    val screenWidthDp: Float = 375f,
    val screenHeightDp: Float = 812f,
    val cameraWidthDp: Float = 375f,
    val cameraHeightDp: Float = 667f,
    val cameraLeftDp: Float = 0f,
    val footerHeightDp: Float = 145f,
)
