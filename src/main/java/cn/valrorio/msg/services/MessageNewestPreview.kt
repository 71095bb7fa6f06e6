/*
 * Holds a newest-message preview; each field defaults to an empty string or zero.
 */
package cn.valrorio.msg.services

data class MessageNewestPreview(
    val type: String = "",
    val title: String = "",
    val content: String = "",
    val portrait: String = "",
    val showPortrait: String = "",
    val count: Int = 0
)
