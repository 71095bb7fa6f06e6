/*
 * Turns a row index into a click callback with no arguments that calls onClick with that index.
 */
package cn.valrorio.book.pages.book.common.fapiao_filter

internal fun sectionRowClick(onClick: (Int) -> Unit, index: Int): () -> Unit = { onClick(index) }
