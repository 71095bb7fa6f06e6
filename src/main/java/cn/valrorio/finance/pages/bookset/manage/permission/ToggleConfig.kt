/*
 * Holds a toggle row's request url, type, status-check flag and its default toast messages.
 */
package cn.valrorio.finance.pages.bookset.manage.permission

internal data class ToggleConfig(
    val url: String,
    val type: String = "",
    val requiresStatusCheck: Boolean = false,
    val adminToast: String = "账本创建人不可关闭",
    val openToast: String = "已开启权限",
    val closeToast: String = "已关闭权限"
)
