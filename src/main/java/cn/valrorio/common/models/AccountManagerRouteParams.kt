/*
 * Mutable route parameters: an Int index, zero by default, and a type string.
 */
package cn.valrorio.common.models

data class AccountManagerRouteParams(
    var index: Int = 0,
    var type: String = ""
)
