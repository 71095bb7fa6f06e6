/*
 * Pairs a display label with the integer value of one period option.
 */
package cn.valrorio.book.pages.book.car.alarm

internal data class PeriodOption(val label: String, val value: Int)
