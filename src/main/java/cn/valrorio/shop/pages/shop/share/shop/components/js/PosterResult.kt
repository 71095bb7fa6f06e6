/*
 * Returned by PosterModule.get: a name, a size, an image string and the poster layout tree.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

data class PosterResult(
    val name: String = "",
    val size: PosterSize = PosterSize(),
    val img: String = "",
    val poster: PosterLayout = PosterLayout()
)
