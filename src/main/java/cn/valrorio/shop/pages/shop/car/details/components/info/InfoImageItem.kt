/*
 * Image entry pairing url with type; both default to empty strings.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

data class InfoImageItem(
    val url: String = "",
    val type: String = ""
)
