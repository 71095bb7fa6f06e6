package cn.valrorio.book.services

import cn.valrorio.common.models.TipsInfo
import org.json.JSONObject

val bookTipsService = BookTipsService.getInstance()

/**
 * A "code" value that is present but not numeric falls back to "status", and if both fail the
 * result is 0, which callers treat as failure.
 */
private fun Map<String, Any?>.responseCode(): Int = asInt(this["code"], asInt(this["status"], 0))

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = asMap(this[key])

private fun Map<String, Any?>.toTipsInfo(): TipsInfo {
  return TipsInfo(
    salePeriod = asInt(this["salePeriod"]),
    showProcedureMat = asBoolean(this["showProcedureMat"]),
    compulsoryInsuranceOut = asInt(this["compulsoryInsuranceOut"]),
    showCompulsoryInsurance = asBoolean(this["showCompulsoryInsurance"]),
    showSalePeriod = asBoolean(this["showSalePeriod"]),
    procedureMat = asInt(this["procedureMat"]),
    commercialInsuranceOut = asInt(this["commercialInsuranceOut"]),
    compulsoryInsurance = asInt(this["compulsoryInsurance"]),
    showCommercialInsurance = asBoolean(this["showCommercialInsurance"]),
    annualInspection = asInt(this["annualInspection"]),
    commercialInsurance = asInt(this["commercialInsurance"]),
    annualInspectionOut = asInt(this["annualInspectionOut"]),
    alarm = asInt(this["alarm"]),
    showAnnualInspection = asBoolean(this["showAnnualInspection"])
  )
}

private fun asMap(value: Any?): Map<String, Any?>? {
  @Suppress("UNCHECKED_CAST")
  return when (value) {
    is Map<*, *> -> value as Map<String, Any?>
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
  }
}

private fun JSONObject.toMap(): Map<String, Any?> {
  return keys().asSequence().associateWith { key ->
    when (val item = opt(key)) {
      // JSONObject.NULL becomes a real null, so the asInt and asBoolean defaults apply to it.
      // Nested arrays are left as they are.
      JSONObject.NULL -> null
      is JSONObject -> item.toMap()
      else -> item
    }
  }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
  return when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: defaultValue
    is Boolean -> if (value) 1 else 0
    else -> defaultValue
  }
}

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
  return when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
      "1", "true" -> true
      "0", "false" -> false
      else -> defaultValue
    }
    else -> defaultValue
  }
}
