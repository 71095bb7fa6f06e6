/*
 * Pairs a status string with a recheck flag that starts false.
 */
package cn.valrorio.common.models

data class ApprovalInfo(
    var status: String = "",
    var recheck: Boolean = false
)
