/*
 * Immutable pair of flow id and flow name, the value type that ApprFlowShowOptions.onConfirm
 * receives.
 */
package cn.valrorio.common.components

data class ApprFlowPickResult(
    val flowId: Int,
    val flowName: String,
)
