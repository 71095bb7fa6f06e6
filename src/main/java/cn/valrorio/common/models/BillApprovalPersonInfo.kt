/*
 * Immutable approver entry holding a name and a user id, both empty by default.
 */
package cn.valrorio.common.models

data class BillApprovalPersonInfo(
	val name: String = "",
	val userId: String = "",
)
