/*
 * Tab index with the type and two status filters for fetching tips.
 */
package cn.valrorio.book.pages.book.tips

data class TipsTabCountRequest(
    val index: Int,
    val type: String,
    val status: String,
    val status2: String,
)
