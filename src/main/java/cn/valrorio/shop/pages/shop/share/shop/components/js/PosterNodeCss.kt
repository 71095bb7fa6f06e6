/*
 * Style values held as strings, except zIndex, which is an integer; width defaults to an empty
 * string while every other field defaults to null.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

data class PosterNodeCss(
    val width: String = "",
    val height: String? = null,
    val background: String? = null,
    val position: String? = null,
    val top: String? = null,
    val left: String? = null,
    val zIndex: Int? = null,
    val marginTop: String? = null,
    val marginLeft: String? = null,
    val objectFit: String? = null
)
