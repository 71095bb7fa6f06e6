/*
 * Holds one page of message rows; the defaults give an empty last page.
 */
package cn.valrorio.msg.services

data class MessagePageData(
    val list: List<Map<String, Any?>> = emptyList(),
    val isLastPage: Boolean = true
)
