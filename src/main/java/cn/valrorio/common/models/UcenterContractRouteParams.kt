/*
 * Holds a mutable target code and target id, both defaulting to zero.
 */
package cn.valrorio.common.models

data class UcenterContractRouteParams(
    var target: Int = 0,
    var targetId: Long = 0L
)
