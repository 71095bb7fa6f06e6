/*
 * Holds one message's details; every field has a default, so an empty instance is possible, and
 * raw keeps an untyped key-value map.
 */
package cn.valrorio.msg.pages.msg.message.item

data class MessageDetailData(
    val messageId: Long = 0,
    val messageType: String = "",
    val content: String = "",
    val date: String = "",
    val status: String = "",
    val target: String = "",
    val portrait: String = "",
    val raw: Map<String, Any?> = emptyMap(),
)
