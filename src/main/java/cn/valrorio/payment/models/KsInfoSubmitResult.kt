/*
 * Holds whether the Kuaishou form submission succeeded, and its message text.
 */
package cn.valrorio.payment.models

data class KsInfoSubmitResult(
    val success: Boolean = false,
    val message: String = ""
)
