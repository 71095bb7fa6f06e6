/*
 * Banner entry of a type and two URL strings, each defaulting empty.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

data class InfoBannerItem(
    val type: String = "",
    val url: String = "",
    val videoUrl: String = ""
)
