/*
 * Mutable success flag and message, defaulting to false and an empty string.
 */
package cn.valrorio.common.models

data class UserModelsSendCodeResult(
    var success: Boolean = false,
    var message: String = ""
)
