package cn.valrorio.shop.pages.shop.share.render

/**
 * PosterTemplateNode
 * 海报模板节点<br/>
 * type：节点类型<br/>
 * src：资源地址<br/>
 * text：文本内容<br/>
 * css：节点样式<br/>
 * views：子节点列表
 */
data class PosterTemplateNode(
    val type: String? = null,
    val src: String? = null,
    val text: String? = null,
    val css: PosterTemplateCss? = null,
    val views: List<PosterTemplateNode>? = null,
)
