/*
 * Wraps a maintenance order parsed from a loosely typed map, and keeps that map so toRouteMap can
 * hand it back with the parsed fields laid over it.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

data class MaintainRecordOrder(
    val id: Long=0,
    val totalAmount: String="0",
    val orderNumber: String="0",
    val body: String="",
    val price: Double=0.0,
    val rawData: Map<String, Any?> = emptyMap(),
){
    constructor(data: Map<String, Any?>, fallbackPrice: Double = 0.0) : this(
        id = asLong(data["id"]),
        totalAmount = asText(data["totalAmount"], "0"),
        orderNumber = asText(data["orderNumber"], "0"),
        body = asText(data["body"]),
        price = asDouble(data["price"] , asDouble(data["totalAmount"] , fallbackPrice)),
        rawData = data,
    )

    /**
     * On a key clash, Map plus keeps the right-hand value, so the parsed fields replace the raw
     * entries.
     */
    fun toRouteMap(): Map<String, Any?> = rawData + mapOf(
        "id" to id,
        "totalAmount" to totalAmount,
        "orderNumber" to orderNumber,
        "body" to body,
        "price" to price,
    )
}
