/*
 * Banner record of id, image, link and title, each defaulting to zero or empty.
 */
package cn.valrorio.core.services

data class Banner(
    val id: Int = 0,
    val img: String = "",
    val url: String = "",
    val title: String = ""
)
