/*
 * Reports a permission toggle's success flag and message, defaulting to false and empty.
 */
package cn.valrorio.shop.services

data class PermissionToggleResult(
    val ok: Boolean = false,
    val msg: String = ""
)
