package cn.valrorio.shop.pages.shop.share.render

/**
 * 二维码提示容器宽度与二维码锚点宽度（单位 rpx）
 */
data class QrHintContainerFit(
    val containerWidthRpx: Float,
    val qrAnchorWidthRpx: Float,
)
