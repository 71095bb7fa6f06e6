/*
 * Names the start or end date field; because it is private, only code in this file can use it.
 */
package cn.valrorio.book.pages.book.manage.export.customer

private enum class DateField { START, END }
