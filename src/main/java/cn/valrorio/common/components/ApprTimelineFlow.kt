/*
 * Immutable flow record that nests its ApprTimelineStep list; every field has a default, so it
 * builds with no arguments.
 */
package cn.valrorio.common.components

data class ApprTimelineFlow(
    val flowId: Int = 0,
    val flowName: String = "",
    val step: Int = 0,
    val steps: List<ApprTimelineStep> = emptyList(),
    val status: String? = null,
    val isSale: Boolean = false,
    val isCharges: Boolean = false,
    val num: Int = 0,
    val money: String = "",
)
