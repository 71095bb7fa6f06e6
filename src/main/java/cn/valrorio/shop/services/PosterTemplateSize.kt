/*
 * Holds a width and height, both zero when not given.
 */
package cn.valrorio.shop.services

data class PosterTemplateSize(
    val width: Int = 0,
    val height: Int = 0,
)
