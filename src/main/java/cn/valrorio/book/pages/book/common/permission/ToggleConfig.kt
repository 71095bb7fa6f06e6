/*
 * Groups the endpoint, field, target and toast texts for one permission toggle.
 */
package cn.valrorio.book.pages.book.common.permission

data class ToggleConfig(
    val api: String,
    val field: PermissionField,
    val target: PermissionTarget,
    val openToast: String,
    val closeToast: String,
)
