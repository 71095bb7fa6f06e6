/*
 * Holds a first image string plus a list of image entries.
 */
package cn.valrorio.msg.pages.msg.chat.components.wholesale_car

data class WholesaleCarImageInfo(
    val first: String = "",
    val list: List<WholesaleCarImageData> = listOf(),
)
