/*
 * Immutable preview model of a contract, grouping identifiers, flags, URLs, reason texts and
 * status with three party records, a use-person record and car info.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

/**
 * Every parameter has a default (zero, false, empty text or a fresh nested instance, with type and
 * version preset), so an instance can be built with no arguments.
 */
data class PreviewContractInfo(
	val id: Long = 0,
	val contractId: Long = 0,
	val type: String = "销售合同",
	val version: String = "个人版",
	val multiple: Boolean = false,
	val print: Boolean = false,
	val contractNum: String = "",
	val contractUrl: String = "",
	val breakUrl: String = "",
	val billId: Long = 0,
	val step: Int = 0,
	val applyId: Long = 0,
	val isExpired: Boolean = false,
	val refuseReason: String = "",
	val revokeReason: String = "",
	val approvalReason: String = "",
	val breakOrder: Int = 0,
	//签署状态
	val readStatus: String = "",

	val signerUrl: String = "",
	val initiatorUrl: String = "",

	val jiafang: PreviewContractPerson = PreviewContractPerson(),
	val yifang: PreviewContractPerson = PreviewContractPerson(),
	val bingfang: PreviewContractPerson = PreviewContractPerson(),
	val usePerson: PreviewContractUsePerson = PreviewContractUsePerson(),
	val carInfo: PreviewContractCarInfo = PreviewContractCarInfo(),
)
