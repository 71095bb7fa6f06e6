/*
 * Pairs a display title with the permission key it stands for.
 */
package cn.valrorio.book.pages.book.fapiao.permission

internal data class FapiaoPermissionRow(
    val title: String,
    val key: FapiaoPermissionKey
)
