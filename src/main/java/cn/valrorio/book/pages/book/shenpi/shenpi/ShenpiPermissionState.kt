/*
 * Immutable snapshot of a book id and its two manager flags.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi

data class ShenpiPermissionState(
    val bookId: Long,
    val isManager: Boolean,
    val isChuruManager: Boolean
)
