/*
 * Carries two route parameters: a Boolean id flag and a from string.
 */
package cn.valrorio.common.models

data class VipRouteParams(
    var id: Boolean = false,
    var from: String = ""
)
