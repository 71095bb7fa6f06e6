/*
 * Bundles the position, size, padding, border, colour, text and image-fit settings for one poster
 * element into an immutable value. Every field has a default, so callers pass only the fields they
 * set and can derive variants with copy.
 */
package cn.valrorio.shop.pages.shop.share.render

data class PosterRenderStyle(
    val left: Float = 0f,
    val top: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
    val paddingLeft: Float = 0f,
    val paddingRight: Float = 0f,
    val paddingTop: Float = 0f,
    val paddingBottom: Float = 0f,
    val borderRadius: Float = 0f,
    val borderWidth: Float = 0f,
    val borderColor: String = "",
    val backgroundColor: String = "",
    val opacity: Float = 1f,
    val zIndex: Float = 0f,
    val fontSize: Float = 24f,
    val lineHeight: Float = 0f,
    val fontColor: String = "#000000",
    val fontWeight: String = "normal",
    val textAlign: String = "left",
    val maxLines: Int = 0,
    val objectFit: String = "cover",
    val textDecoration: String = "none",
    val overflowHidden: Boolean = false,
)
