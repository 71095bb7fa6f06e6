/*
 * Describes one image by URL, with optional selection flag and two optional position numbers.
 */
package cn.valrorio.shop.services

data class ShareCarImageSelection(
    val url: String = "",
    val selected: Boolean? = null,
    val index: Int? = null,
    val sortIndex: Int? = null,
)
