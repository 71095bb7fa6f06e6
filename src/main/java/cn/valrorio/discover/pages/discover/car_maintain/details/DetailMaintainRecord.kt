/*
 * Builds a maintenance record, including its user's name and portrait URL, from a loosely typed
 * key-value map.
 */
package cn.valrorio.discover.pages.discover.car_maintain.details

internal data class DetailMaintainRecord(
    val id: Long = 0,
    val orderId: String = "",
    val price: Double = 0.0,
    val count: Int = 0,
    val date: String = "",
    val result: String = "",
    val user: MaintainUser = MaintainUser()
) {
    companion object {
        fun from(data: Map<String, Any?>?): DetailMaintainRecord {
            // A null map gives a record with every field at its default value.
            if (data == null) return DetailMaintainRecord()
            // The user comes from the nested "user" entry; if that entry is not a map, null is
            // passed to asText for both the name and the portrait.
            return DetailMaintainRecord(
                id = data["id"].asLong(),
                orderId = data["orderId"].asText(),
                price = data["price"].asDouble(),
                count = data["count"].asInt(),
                date = data["date"].asText(),
                result = data["result"].asText(),
                user = MaintainUser(data["user"].asMap()?.get("name").asText(), data["user"].asMap()?.get("portraitUrl").asText())
            )
        }
    }
}
