/*
 * Holds InfoImageItem entries and a first string, both empty by default.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

data class InfoImageList(
    val list: List<InfoImageItem> = emptyList(),
    val first: String = ""
)
