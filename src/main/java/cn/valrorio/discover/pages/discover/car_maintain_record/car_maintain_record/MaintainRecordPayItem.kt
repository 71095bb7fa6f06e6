/*
 * Builds a payment line from a map: the id comes from maintainRecordId, maintainId, pid and id,
 * each passed as the next one's default, then goes through parseProductId, and money defaults from
 * price.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

data class MaintainRecordPayItem(
    val maintainId: String="",
    val money: Double=0.0,
){
    constructor(data: Map<String, Any?>) : this(
        maintainId = parseProductId(asText(
            data["maintainRecordId"],
            asText(
            data["maintainId"],
            asText(
                data["pid"],
                asText(
                    data["id"],
                )
            ))
        )),
        money = asDouble(data["money"], asDouble(data["price"])),
    )
}
