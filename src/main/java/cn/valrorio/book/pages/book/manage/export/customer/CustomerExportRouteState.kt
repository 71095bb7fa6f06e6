/*
 * Book id (default 0) and validity flag (default true) for the customer export route.
 */
package cn.valrorio.book.pages.book.manage.export.customer

data class CustomerExportRouteState(val bookId: Long = 0L, val valid: Boolean = true)
