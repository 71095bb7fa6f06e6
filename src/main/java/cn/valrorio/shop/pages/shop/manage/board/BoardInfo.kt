/*
 * Holds a board's status label and text content, both with defaults.
 */
package cn.valrorio.shop.pages.shop.manage.board

data class BoardInfo(val status: String = "关闭", val content: String = "")
