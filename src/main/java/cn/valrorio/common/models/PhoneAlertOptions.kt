/*
 * Alert settings; cancel is hidden and action is "none" by default.
 */
package cn.valrorio.common.models

data class PhoneAlertOptions(
        var message: String = "",
        var showCancel: Boolean = false,
        var confirmText: String = "",
        var action: String = "none"
)
