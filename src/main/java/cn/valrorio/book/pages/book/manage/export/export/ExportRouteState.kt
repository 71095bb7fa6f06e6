/*
 * Route arguments for exporting: a book id that defaults to 0 and a validity flag that defaults to
 * true.
 */
package cn.valrorio.book.pages.book.manage.export.export

data class ExportRouteState(
    val bookId: Long = 0,
    val valid: Boolean = true
)
