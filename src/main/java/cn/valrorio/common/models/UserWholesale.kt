package cn.valrorio.common.models

data class UserWholesale(
  var status: String = "",
) {
  // Reads fields from a loosely typed map; missing or unusable values keep their defaults.
  constructor(data: Any?) : this() {
    // A null or non-map input keeps status as an empty string.
    val recordData = data.asMap() ?: return
    status = recordData["status"].asString(status)
  }
}
