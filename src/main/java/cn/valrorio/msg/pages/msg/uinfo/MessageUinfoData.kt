/*
 * Immutable holder for a user's id, phone, nickname and portrait URL.
 */
package cn.valrorio.msg.pages.msg.uinfo

internal data class MessageUinfoData(
    val userId: Long = 0L,
    val phone: String = "",
    val nickname: String = "",
    val portraitUrl: String = "",
)
