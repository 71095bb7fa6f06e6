/*
 * Pairs a visibility flag with a text value in one immutable record.
 */
package cn.valrorio.book.pages.book.car.create.components

internal data class ProcedureMissingText(
    val show: Boolean,
    val value: String
)
