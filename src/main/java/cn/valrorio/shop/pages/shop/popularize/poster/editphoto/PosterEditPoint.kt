/*
 * Holds one x/y position as floats, defaulting to the origin.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.editphoto

internal data class PosterEditPoint(
    val x: Float = 0f,
    val y: Float = 0f
)
