/*
 * Reports a success flag, false by default, together with a message string.
 */
package cn.valrorio.common.models

data class SendCodeResult(
    var success: Boolean = false,
    var message: String = ""
)
