/*
 * Exposes the shared service at top level, along with helpers that dig result rows out of loosely
 * shaped responses and map each row to an item.
 */
package cn.valrorio.shop.services

import org.json.JSONArray
import org.json.JSONObject

val shopPopularizeStatisticsService: ShopPopularizeStatisticsService =
  ShopPopularizeStatisticsService.getInstance()

internal fun Map<String, Any?>.toStatisticsItem(): PopularizeStatisticsItem? {
  return PopularizeStatisticsItem(
    name = this["name"].asString(),
    rank = this["rank"].asString("-"),
    myPersonTime = this["myPersonTime"].asString("0"),
    allPersonTime = this["allPersonTime"].asString("0"),
    per = this["per"].asString("0%"),
  )
}

// Unwraps up to four nested "data" layers, then reads the rows directly or from a "list" entry.
internal fun Any?.extractRows(): List<Map<String, Any?>> {
  var current: Any? = this
  var index = 0
  while (index < 4) {
    val map = current.asMap()
    // Descent stops at the first layer that is not a map or has no data key, so
    // {data:{data:[...]}} goes down two levels.
    if (map == null || !map.containsKey("data")) {
      break
    }
    current = map["data"]
    index += 1
  }

  val rows = current.asMapList()
  if (rows.isNotEmpty()) {
    return rows
  }

  val map = current.asMap()
  return map?.get("list").asMapList()
}
