/*
 * Picks one of the two ends of a date range, start or end.
 */
package cn.valrorio.book.pages.book.daily.details

internal enum class DateField { START, END }
