/*
 * Describes one displayed row: labels, Dp height, row type and optional permission key.
 */
package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.ui.unit.Dp

data class CustomerPermissionRow(
    val indexText: String,
    val title: String,
    val height: Dp,
    val type: CustomerPermissionRowType,
    val key: CustomerPermissionKey? = null,
    val subTitle: String = ""
)
