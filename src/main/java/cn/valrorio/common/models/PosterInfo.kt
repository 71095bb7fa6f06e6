/*
 * Poster and image sizes plus a bottom offset, every field defaulting to zero.
 */
package cn.valrorio.common.models

data class PosterInfo(
    val width: Int = 0,
    val height: Int = 0,
    val imgW: Int = 0, //二维码宽高
    val imgH: Int = 0,
    val bottom: Int = 0
)
