/*
 * A single poster element with optional type and source, its own styling, and child nodes that
 * nest into a tree.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

data class PosterNode(
    val type: String? = null,
    val src: String? = null,
    val css: PosterNodeCss = PosterNodeCss(),
    val views: List<PosterNode> = emptyList()
)
