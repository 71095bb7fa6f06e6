/*
 * One poster element to render, with an integer id, a type, content and a style; its children list
 * nests further nodes as a tree.
 */
package cn.valrorio.shop.pages.shop.share.render

data class PosterRenderNode(
    val id: Int = 0,
    val type: String = "view",
    val src: String = "",
    val text: String = "",
    val style: PosterRenderStyle = createPosterRenderStyle(),
    val children: List<PosterRenderNode> = emptyList()
)
