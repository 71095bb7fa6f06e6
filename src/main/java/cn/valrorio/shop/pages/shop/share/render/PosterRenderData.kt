/*
 * Gives the poster canvas size, a background that defaults to white, and the top-level render
 * nodes.
 */
package cn.valrorio.shop.pages.shop.share.render

data class PosterRenderData(
    val width: Float = 0f,
    val height: Float = 0f,
    val backgroundColor: String = "#FFFFFF",
    val nodes: List<PosterRenderNode> = emptyList()
)
