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
  // The four-layer cap stops the loop on a self-referencing or deeply nested "data" chain.
  while (index < 4) {
    val map = current.asMap()
    if (map == null || !map.containsKey("data")) {
      break
    }
    current = map["data"]
    index += 1
  }

  val rows = current.asMapList()
  // An empty top-level list falls through to the "list" lookup, which is empty for a non-map.
  if (rows.isNotEmpty()) {
    return rows
  }

  val map = current.asMap()
  return map?.get("list").asMapList()
}

internal fun Map<String, Any?>.responseCode(): Int {
  // A "code" of "abc" or absent uses "status"; if both are absent the result is 0.
  return this["code"].asInt(this["status"].asInt())
}

private fun Any?.asMap(): Map<String, Any?>? {
  return when (this) {
    is Map<*, *> -> this.entries.associate { it.key.toString() to it.value }
    is JSONObject -> {
      val map = LinkedHashMap<String, Any?>()
      this.keys().asSequence().forEach { key ->
        val nestedValue = this.opt(key)
        // JSONObject.NULL is mapped to null so that defaults in asString and asInt apply to JSON
        // nulls too.
        map[key] = if (nestedValue == JSONObject.NULL) null else nestedValue
      }
      map
    }
    else -> null
  }
}

private fun Any?.asMapList(): List<Map<String, Any?>> {
  return when (this) {
    is List<*> -> this.mapNotNull { it.asMap() }
    is JSONArray -> (0 until this.length()).mapNotNull { index -> this.opt(index).asMap() }
    else -> emptyList()
  }
}

private fun Any?.asString(defaultValue: String = ""): String {
  return when (this) {
    is String -> this
    is Number, is Boolean -> this.toString()
    else -> defaultValue
  }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
  return when (this) {
    is Number -> this.toInt()
    is String -> this.toIntOrNull() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
  }
}
