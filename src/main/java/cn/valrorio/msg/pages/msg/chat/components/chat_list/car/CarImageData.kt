/*
 * Holds one image URL string as an immutable value type.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list.car

data class CarImageData(val url: String = "")
