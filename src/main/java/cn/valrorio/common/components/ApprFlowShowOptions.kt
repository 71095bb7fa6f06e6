/*
 * Argument type of ApprFlowController.show: type and bookId are required, flowId and userId
 * default to 0, and the callbacks default to no-ops.
 */
package cn.valrorio.common.components

data class ApprFlowShowOptions(
    val type: Int,
    val bookId: Int,
    val flowId: Int = 0,
    val userId: Int = 0,
    val onConfirm: (ApprFlowPickResult) -> Unit = {},
    val onCancel: () -> Unit = {},
)
