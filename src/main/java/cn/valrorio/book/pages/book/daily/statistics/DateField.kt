/*
 * Marks which end of a date range is meant: START or END.
 */
package cn.valrorio.book.pages.book.daily.statistics

private enum class DateField {
    START, END
}
