/*
 * Holds one wholesale car image by its string url.
 */
package cn.valrorio.msg.pages.msg.chat.components.wholesale_car

data class WholesaleCarImageData(
    val url: String = "",
)
