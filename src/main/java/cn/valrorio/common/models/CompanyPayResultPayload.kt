/*
 * Holds a success flag, a trade status string, and an untyped order value defaulting to null.
 */
package cn.valrorio.common.models

data class CompanyPayResultPayload(
    var success: Boolean = false,
    var tradeStatus: String = "",
    var order: Any? = null
)
