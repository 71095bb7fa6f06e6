/*
 * Mutable settings for a delete alert, defaulting to no cancel button and an action of "none".
 */
package cn.valrorio.common.models

data class DeleteAlertOptions(
    var title: String = "",
    var message: String = "",
    var showCancel: Boolean = false,
    var confirmText: String = "",
    var align: Any? = null,
    var action: String = "none",
)
