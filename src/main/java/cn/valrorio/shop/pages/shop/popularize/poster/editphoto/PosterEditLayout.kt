/*
 * Image size and left offset in dp; the zero defaults make initCodePosition skip.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.editphoto

internal data class PosterEditLayout(
    val imageWidthDp: Float = 0f,
    val imageHeightDp: Float = 0f,
    val imageLeftDp: Float = 0f,
)
