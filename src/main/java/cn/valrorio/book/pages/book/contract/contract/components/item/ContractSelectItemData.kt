/*
 * Holds one selectable contract item as an immutable value: ids, text, flags, URLs, four nested
 * values and a raw map. Every property has a default, so the no-argument constructor gives zeros,
 * false, empty strings, default nested instances and an empty map.
 */
package cn.valrorio.book.pages.book.contract.contract.components.item

/**
 * The generated equals, hashCode and copy cover all twenty-eight properties, raw included.
 */
data class ContractSelectItemData(
    val id: Long = 0L,
    val contractId: Long = 0L,
    val contractNum: String = "",
    val name: String = "",
    val type: String = "",
    val version: String = "",
    val step: Int = 0,
    val multiple: Boolean = false,
    val print: Boolean = false,
    val isExpired: Boolean = false,
    val useDate: String = "",
    val readStatus: String = "",
    val breakOrder: Int = 0,
    val billId: Long = 0L,
    val applyId: Long = 0L,
    val contractUrl: String = "",
    val signerUrl: String = "",
    val initiatorUrl: String = "",
    val breakUrl: String = "",
    val revokeReason: String = "",
    val refuseReason: String = "",
    val approvalReason: String = "",
    val tips: String = "",
    val usePerson: ContractSelectUsePerson = ContractSelectUsePerson(),
    val yifang: ItemContractParty = ItemContractParty(),
    val bingfang: ItemContractParty = ItemContractParty(),
    val carInfo: ContractSelectCarInfo = ContractSelectCarInfo(),
    val raw: Map<String, Any> = emptyMap(),
)
