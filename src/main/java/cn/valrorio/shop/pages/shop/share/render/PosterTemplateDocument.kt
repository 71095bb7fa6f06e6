/*
 * Pairs a template's CSS with its list of view nodes. Both have defaults, so the no-argument
 * constructor yields a document with no views.
 */
package cn.valrorio.shop.pages.shop.share.render

data class PosterTemplateDocument(
    val css: PosterTemplateCss = PosterTemplateCss(),
    val views: List<PosterTemplateNode> = emptyList(),
)
