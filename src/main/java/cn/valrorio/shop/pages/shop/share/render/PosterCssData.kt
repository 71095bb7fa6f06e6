/*
 * Pairs a root poster style, created by createPosterCssStyle by default, with its top-level nodes.
 */
package cn.valrorio.shop.pages.shop.share.render

data class PosterCssData(
    val css: PosterTemplateCss = createPosterCssStyle(),
    val views: List<PosterCssNode> = emptyList()
)
