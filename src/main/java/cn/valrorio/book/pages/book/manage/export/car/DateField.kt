/*
 * Tells apart the start and end dates of the export range.
 */
package cn.valrorio.book.pages.book.manage.export.car

internal enum class DateField { START, END }
