/*
 * Tells whether a date picker edits the start or end date.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

internal enum class AskoffDatePickerType {
    Start,
    End
}
