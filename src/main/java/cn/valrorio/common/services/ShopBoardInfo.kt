/*
 * Immutable shop board status and content, defaulting when left unset.
 */
package cn.valrorio.common.services

data class ShopBoardInfo(
    val status: String = "关闭",
    val content: String = ""
)
