/*
 * Builds a layout tree that draws a QR code over a background image, all scaled to a 750rpx-wide
 * canvas, and returns it with the resulting canvas size.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

object ShopSharePosterModule : PosterModule {
    override fun get(shop: Any?, poster: PosterSource, qr: String?): PosterResult {
        val code = normalizeImageUrl(qr.orEmpty())
        // If the normalized QR is blank, a bundled placeholder icon is used instead.
        val qrImg = if (code.isBlank()) "/static/icon/code-item.png" else code
        // Keeps the raw URL when normalizing it yields a blank string.
        val bgImg = normalizeImageUrl(poster.url).ifBlank { poster.url }
        // A zero or negative width falls back to 750, giving ratio 1 and avoiding division by
        // zero.
        val width = poster.info.width.takeIf { it > 0 } ?: 750
        // Scale the poster's own coordinates to a 750rpx wide canvas
        val ratio = 750f / width
        val posterH = (poster.info.height * ratio).toInt()
        val size = (poster.style.qrSize * ratio).toInt()
        val top = (poster.style.top * ratio).toInt()
        val leftFixed = (poster.style.left * ratio).toInt()
        val rightFixed = (poster.style.right * ratio).toInt()
        // For a right-anchored QR with width 375, ratio is 2, so right 20 and qrSize 100 become 40
        // and 200, and left = 750 - 40 - 200 = 510.
        val offsetLeft = if (poster.style.position == "right") 750 - rightFixed - size else leftFixed

        val bgNode = PosterNode(
            type = "image",
            src = bgImg,
            css = PosterNodeCss("750rpx", "${posterH}rpx", "white", "fixed", "0", "0", 0, objectFit = "fill")
        )
        val qrImgNode = PosterNode(
            type = "image",
            src = qrImg,
            css = PosterNodeCss("${size}rpx", "${size}rpx", marginTop = "6rpx", marginLeft = "6rpx")
        )
        // The box is 12rpx larger than the QR, so the 6rpx margins show qrBorder as a frame.
        val qrBox = PosterNode(
            type = "view",
            css = PosterNodeCss("${size + 12}rpx", "${size + 12}rpx", background = poster.style.qrBorder),
            views = listOf(qrImgNode)
        )
        // Moving up and left by 6rpx places the QR image itself at the computed top and
        // offsetLeft.
        val qrContainer = PosterNode(
            type = "view",
            css = PosterNodeCss(
                width = "750rpx",
                position = "fixed",
                top = "${top - 6}rpx",
                left = "${offsetLeft - 6}rpx",
                zIndex = 1
            ),
            views = listOf(qrBox)
        )
        val layout = PosterLayout(
            css = PosterNodeCss("750rpx", "${posterH}rpx"),
            views = listOf(bgNode, qrContainer)
        )
        return PosterResult(size = PosterSize(750, posterH), poster = layout)
    }
}
