/*
 * Mutable parameters pairing an Int target with a vid string, both defaulted.
 */
package cn.valrorio.common.models

data class AccountTargetVipRouteParams(
    var target: Int = 0,
    var vid: String = ""
)
