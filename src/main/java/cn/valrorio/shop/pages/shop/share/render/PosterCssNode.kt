/*
 * One styled poster element whose type defaults to view; its views list nests further nodes,
 * forming a tree.
 */
package cn.valrorio.shop.pages.shop.share.render

data class PosterCssNode(
    val type: String = "view",
    val src: String = "",
    val text: String = "",
    val css: PosterTemplateCss = createPosterCssStyle(),
    val views: List<PosterCssNode> = emptyList()
)
