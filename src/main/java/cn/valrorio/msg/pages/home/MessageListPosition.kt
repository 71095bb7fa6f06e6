/*
 * Pairs a list index with an offset; both default to zero.
 */
package cn.valrorio.msg.pages.home

internal data class MessageListPosition(
    val index: Int = 0,
    val offset: Int = 0
)
