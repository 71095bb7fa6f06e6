/*
 * Alert settings whose defaults give no cancel button and action "none".
 */
package cn.valrorio.common.models

data class UinfoAlertOptions(
    var message: String = "",
    var showCancel: Boolean = false,
    var confirmText: String = "",
    var action: String = "none"
)
