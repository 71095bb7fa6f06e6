/*
 * Holds a send outcome; the defaults give failure, with mid and code zero.
 */
package cn.valrorio.msg.services

data class MessageSendResult(
    val success: Boolean = false,
    val mid: Long = 0,
    val code: Int = 0
)
