/*
 * Mutable holder for one Int up value, which is zero when not supplied.
 */
package cn.valrorio.common.models

data class AccountVipRouteParams(
    var up: Int = 0
)
