/*
 * Bundles a book id, user id, admin flag, book role and raw permission map.
 */
package cn.valrorio.book.services

internal data class BookPermissionContext(
    val bid: Long,
    val userId: Long,
    val isAdmin: Boolean,
    val bookRole: String,
    val permission: Map<String, Any?>,
)
