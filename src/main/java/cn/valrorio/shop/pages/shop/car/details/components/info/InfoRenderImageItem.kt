/*
 * Holds one render image entry; every field defaults to an empty string.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

data class InfoRenderImageItem(
    val url: String = "",
    val type: String = "",
    val style: String = "",
    val oss: String = "",
)
