/*
 * Pairs a first string with a list of CarImageData; every field has a default, so it can be built
 * with no arguments.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list.car

data class CarImageInfo(
    val first: String = "",
    val list: List<CarImageData> = emptyList()
)
