/*
 * Describes one date-type toggle option by a key plus primary and secondary text.
 */
package cn.valrorio.book.pages.book.statistics.analysis

internal data class DateTypeToggleItem(val key: String, val primary: String, val secondary: String)
