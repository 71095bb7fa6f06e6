/*
 * Binds a tab index into a click callback that takes no arguments.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects

internal fun tabClickAction(
    onTabClick: (Int) -> Unit,
    index: Int
): () -> Unit = { onTabClick(index) }
