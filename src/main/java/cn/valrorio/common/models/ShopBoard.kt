/*
 * Holds a board's text content and status, both defaulting to empty strings.
 */
package cn.valrorio.common.models

data class ShopBoard(
    val content: String = "",
    val status: String = ""
)
