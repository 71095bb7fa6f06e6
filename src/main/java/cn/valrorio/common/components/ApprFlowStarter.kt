/*
 * Internal record wrapping one user id, used as the element type of ApprFlowItem.starter.
 */
package cn.valrorio.common.components

internal data class ApprFlowStarter(
    val userId: Int,
)
