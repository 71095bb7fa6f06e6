/*
 * Cropper route parameters; the output size defaults to 200 by 400.
 */
package cn.valrorio.shop.pages.shop.share.modify.cropper

internal data class CropperParams(
    val url: String = "",
    val event: String = "",
    val width: Int = 200,
    val height: Int = 400,
)
