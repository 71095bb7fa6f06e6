/*
 * Builds a contract item from a loosely typed map and keeps that map in rawData, so keys not
 * copied into properties can still be read.
 */
package cn.valrorio.payment.models

/**
 * Every property has a default, so the primary constructor with no arguments gives an empty item.
 */
data class ContractItem(
    val id: Long = 0,
    val contractId: String = "",
    val name: String = "",
    val money: String = "",
    val price: String = "",
    val count: Int = 0,
    val rawData: Map<String, Any?> = emptyMap()
) {
    // contractId falls back to "pid", price falls back to "money"
    constructor(data: Map<String, Any?>) : this(
        id = asLong(data["id"]),
        contractId = asText(data["contractId"], asText(data["pid"])),
        name = asText(data["name"]),
        money = asText(data["money"]),
        price = asText(data["price"], asText(data["money"])),
        count = asInt(data["count"]),
        rawData = data
    )
}
