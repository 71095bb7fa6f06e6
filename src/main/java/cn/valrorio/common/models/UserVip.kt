/*
 * Models a user's VIP record with mutable fields defaulting to empty or zero; the map constructor
 * starts from those defaults and overwrites each field, passing its current value as the fallback.
 */
package cn.valrorio.common.models

data class UserVip(
  var status: String = "",
  var body: String = "",
  var vipDays: Int = 0,
  var icon: String = "",
  var endTime: String = "",
  var vid: String = "",
  var vinCount: Int = 0,
  var startTime: String = "",
  var permission: VipPermission? = VipPermission(),
  var id: Int = 0,
  var nextVip: String = "",
) {
  // Reads fields from a loosely typed map; missing or unusable values keep their defaults.
  constructor(data: Any?) : this() {
    // When asMap yields null, every field stays at its default.
    val recordData = data.asMap() ?: return
    status = recordData["status"].asString(status)
    body = recordData["body"].asString(body)
    vipDays = recordData["vipDays"].asInt(vipDays)
    icon = recordData["icon"].asString(icon)
    endTime = recordData["endTime"].asString(endTime)
    vid = recordData["vid"].asString(vid)
    vinCount = recordData["vinCount"].asInt(vinCount)
    startTime = recordData["startTime"].asString(startTime)
    // Only a present key changes permission; a present non-map value sets it to null instead of
    // the default.
    if (recordData.containsKey("permission")) {
      permission = recordData["permission"].asMap()?.let { VipPermission(it) }
    }
    id = recordData["id"].asInt(id)
    nextVip = recordData["nextVip"].asString(nextVip)
  }
}
