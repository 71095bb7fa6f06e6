/*
 * A private two-value enum that names the start and end of a date range.
 */
package cn.valrorio.book.pages.book.manage.export.approval

private enum class DateField {
    START, END
}
