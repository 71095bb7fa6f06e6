/*
 * Wraps a single index whose default of -1 is never a valid list position.
 */
package cn.valrorio.finance.pages.bookset.add.add

internal data class PendingDelete(val index: Int = -1)
