/*
 * Pairs a CSS node and its style with a position, a size and child layout nodes, so that nested
 * instances form a tree.
 */
package cn.valrorio.shop.pages.shop.share.render

data class PosterTemplateLayoutNode(
    val node: PosterCssNode,
    val style: PosterTemplateCss,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val children: List<PosterTemplateLayoutNode>,
)
