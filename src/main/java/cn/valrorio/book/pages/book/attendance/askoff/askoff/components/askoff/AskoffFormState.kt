/*
 * Immutable leave-form values; each field defaults to zero, an empty string or an empty image
 * list.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

internal data class AskoffFormState(
    val id: Long = 0,
    val askId: Long = 0,
    val startDate: String = "",
    val endDate: String = "",
    val reason: String = "",
    val imgList: List<String> = emptyList()
)
