/*
 * Carries the selector route's callback id, book id and already selected ids.
 */
package cn.valrorio.book.pages.book.car.alarm

internal data class AlarmSelectorRouteParams(
    val callbackId: String = "",
    val bookId: Long = 0L,
    val selectedIds: List<Long> = emptyList(),
    val listProvided: Boolean = false,
)
