package cn.valrorio.shop.pages.shop.share.render

/**
 * CSS of one poster template node as the template sends it; every field is null when absent. The
 * CSS key "float" is held in cssFloat.
 */
data class PosterTemplateCss(
    val width: String? = null,
    val height: String? = null,
    val left: String? = null,
    val top: String? = null,
    val right: String? = null,
    val bottom: String? = null,
    val margin: String? = null,
    val marginTop: String? = null,
    val marginRight: String? = null,
    val marginBottom: String? = null,
    val marginLeft: String? = null,
    val padding: String? = null,
    val paddingTop: String? = null,
    val paddingRight: String? = null,
    val paddingBottom: String? = null,
    val paddingLeft: String? = null,
    val border: String? = null,
    val borderBottom: String? = null,
    val borderLeft: String? = null,
    val borderRadius: String? = null,
    val position: String? = null,
    val display: String? = null,
    val cssFloat: String? = null,
    val verticalAlign: String? = null,
    val background: String? = null,
    val backgroundColor: String? = null,
    val color: String? = null,
    val fontSize: String? = null,
    val fontWeight: String? = null,
    val lineClamp: Int? = null,
    val lineHeight: String? = null,
    val textAlign: String? = null,
    val textDecoration: String? = null,
    val objectFit: String? = null,
    val objectPosition: String? = null,
    val overflow: String? = null,
    val boxSizing: String? = null,
    val zIndex: Float? = null,
    val opacity: Float? = null
)
