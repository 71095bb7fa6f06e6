/*
 * Pairs a shown label with a date format string and a value.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

internal data class ShenpiDateTypeOption(
    val label: String,
    val dateFormat: String,
    val value: String
)
