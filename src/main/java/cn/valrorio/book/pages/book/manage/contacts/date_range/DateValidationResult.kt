/*
 * Holds the outcome of a date check: an ok flag and a message that defaults to empty.
 */
package cn.valrorio.book.pages.book.manage.contacts.date_range

internal data class DateValidationResult(
    val ok: Boolean,
    val message: String = "",
)
