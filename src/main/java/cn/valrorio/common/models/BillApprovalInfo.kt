/*
 * Immutable bill approval record: flow id and name, recheck step, three fixed approver slots
 * beside an untyped persons list, and reply, remarks and creation text.
 */
package cn.valrorio.common.models

import kotlin.collections.emptyList

/**
 * Every field has a default, so the no-argument form yields zeros, empty strings and false.
 */
data class BillApprovalInfo(
	val status: String = "",
	val flowId: Long = 0,
	val flowName: String = "",
	val recheck: Boolean = false,
	val recheckStep: Int = 0,
	val persons: List<Any> = emptyList(),
	val person1: BillApprovalPersonInfo = BillApprovalPersonInfo(),
	val person2: BillApprovalPersonInfo = BillApprovalPersonInfo(),
	val person3: BillApprovalPersonInfo = BillApprovalPersonInfo(),
	val reply: String = "",
	val remarks: String = "",
	val createTime: String = "",
	val charges: Boolean = false,
)
