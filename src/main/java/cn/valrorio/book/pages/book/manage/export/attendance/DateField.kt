/*
 * Lists the START and END date fields, and private keeps it visible only here.
 */
package cn.valrorio.book.pages.book.manage.export.attendance

private enum class DateField { START, END }
