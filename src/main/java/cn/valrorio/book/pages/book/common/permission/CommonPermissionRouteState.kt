/*
 * Holds a type string plus store and book ids, defaulting to empty and zero.
 */
package cn.valrorio.book.pages.book.common.permission

internal data class CommonPermissionRouteState(
    val type: String = "",
    val storeId: Long = 0L,
    val bookId: Long = 0L
)
