/*
 * Tells whether the start or the end bound of a date range is meant.
 */
package cn.valrorio.book.pages.book.manage.export.investment

internal enum class DateField { START, END }
