/*
 * Start or end date field selector; because it is internal, the whole module can use it.
 */
package cn.valrorio.book.pages.book.manage.export.daily

internal enum class DateField { START, END }
