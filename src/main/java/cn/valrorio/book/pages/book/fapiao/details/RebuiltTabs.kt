/*
 * Holds a list of fapiao tab items with a selected index, defaulting to no tabs and index 0.
 */
package cn.valrorio.book.pages.book.fapiao.details

data class RebuiltTabs(
    val tabs: List<DetailsFapiaoItem> = listOf(),
    val currentIndex: Int = 0,
)
