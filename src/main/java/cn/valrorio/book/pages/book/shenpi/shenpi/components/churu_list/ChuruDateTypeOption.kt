/*
 * Immutable value pairing a display label, a date format pattern and a value string, with equality
 * and copy from the data class.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

internal data class ChuruDateTypeOption(
    val label: String,
    val dateFormat: String,
    val value: String,
)
