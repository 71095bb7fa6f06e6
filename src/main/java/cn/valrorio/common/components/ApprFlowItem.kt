/*
 * Immutable internal record of one flow entry: its ids, names, type, enabled flag and list of
 * starters.
 */
package cn.valrorio.common.components

internal data class ApprFlowItem(
    val id: Int,
    val flowId: Int,
    val name: String,
    val flowName: String,
    val type: Int,
    val enable: Boolean,
    val starter: List<ApprFlowStarter>,
)
