/*
 * Holds six dp sizes as Floats with defaults, so copy() can vary a single value.
 */
package cn.valrorio.shop.pages.shop.share.modify.takephoto

/**
 * With the defaults, 812 minus the 667 camera height leaves 145, the default footerHeightDp.
 */
data class ShareModifyTakephotoLayout(
    val screenWidthDp: Float = 375f,
    val screenHeightDp: Float = 812f,
    val cameraWidthDp: Float = 375f,
    val cameraHeightDp: Float = 667f,
    val cameraLeftDp: Float = 0f,
    val footerHeightDp: Float = 145f
)
