/*
 * Export page route state, defaulting to book id 0 and valid.
 */
package cn.valrorio.book.pages.book.manage.export.car

internal data class CarExportRouteState(
    val bookId: Long = 0L,
    val valid: Boolean = true,
)
