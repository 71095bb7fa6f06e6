/*
 * Pairs a list's first visible item index with its scroll offset, both defaulting to zero.
 */
package cn.valrorio.book.pages.book.assess.assess

internal data class AssessListPosition(
    val index: Int = 0,
    val offset: Int = 0
)
