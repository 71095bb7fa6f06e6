/*
 * Rectangle held as top-left corner plus size; edges and center are computed on each read.
 */
package cn.valrorio.shop.pages.shop.share.modify.cropper

internal data class CropFrame(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    val right: Float get() = left + width
    val bottom: Float get() = top + height
    /**
     * Left 10 and width 100 give centerX 60.
     */
    val centerX: Float get() = left + width / 2f
    val centerY: Float get() = top + height / 2f
}
