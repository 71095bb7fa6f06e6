/*
 * Holds the crop page inputs with defaults: a 1080×1080 width and height, against a 1080×1920
 * source image.
 */
package cn.valrorio.common.pages.common.cropper

internal data class CropperParams(
    val url: String = "",
    val event: String = "",
    val width: Int = 1080,
    val height: Int = 1080,
    val imgW: Int = 1080,              // 原图宽
    val imgH: Int = 1920,              // 原图高
    val showWholeImage: Boolean = false
)
