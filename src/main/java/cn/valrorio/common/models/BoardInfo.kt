/*
 * Holds a board's content text and its status, both defaulting to empty strings.
 */
package cn.valrorio.common.models

data class BoardInfo(
    val content: String = "",
    val status: String = ""
)
