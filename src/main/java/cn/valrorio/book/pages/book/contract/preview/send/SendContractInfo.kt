/*
 * Contract record linking ids, a step counter, two URLs, a multiple flag and two party records;
 * every field has a default, so a no-argument instance is valid.
 */
package cn.valrorio.book.pages.book.contract.preview.send

internal data class SendContractInfo(
    val id: Long = 0,
    val contractId: Long = 0,
    val type: String = "销售合同",
    val version: String = "个人版",
    val billId: Long = 0,
    val step: Int = 0,
    val initiatorUrl: String = "",
    val signerUrl: String = "",
    val multiple: Boolean = false,
    val yifang: SendContractPerson = SendContractPerson(),
    val bingfang: SendContractPerson = SendContractPerson()
)
