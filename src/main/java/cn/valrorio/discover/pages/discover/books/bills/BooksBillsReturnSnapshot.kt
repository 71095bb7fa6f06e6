/*
 * Immutable value holding one tab index; equality and copy involve only that index.
 */
package cn.valrorio.discover.pages.discover.books.bills

internal data class BooksBillsReturnSnapshot(
    val tabIndex: Int,
)
