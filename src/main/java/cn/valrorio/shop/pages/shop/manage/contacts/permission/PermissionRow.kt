/*
 * One permission row: a title, the toggle field it controls and an optional link.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.permission

data class PermissionRow(
    val title: String,
    val field: ToggleField,
    val url: String = "",
)
