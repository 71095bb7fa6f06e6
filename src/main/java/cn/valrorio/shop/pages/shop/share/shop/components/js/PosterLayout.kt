/*
 * Pairs a poster's root styling with the top-level nodes placed inside it.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

data class PosterLayout(
    val css: PosterNodeCss = PosterNodeCss(),
    val views: List<PosterNode> = emptyList()
)
