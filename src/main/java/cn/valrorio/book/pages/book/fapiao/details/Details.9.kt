package cn.valrorio.book.pages.book.fapiao.details

import cn.valrorio.book.pages.book.fapiao.details.components.bill.FapiaoBillInfo
import cn.valrorio.book.pages.book.fapiao.details.components.sg.SgFapiaoDetailInfo
import cn.valrorio.book.pages.book.fapiao.details.components.xs.XsFapiaoDetailInfo
import cn.valrorio.book.pages.book.fapiao.details.components.zzs.ZzsFapiaoDetailInfo
import org.json.JSONArray
import org.json.JSONObject

private fun DetailsFapiaoItem.zzsPrefix(): String = buildString {
    // "028" gets both words ("电子专用"), "026" only "电子", "004" only "专用". Other codes give "", which
    // leaves "增值税发票".
    if (iType == "026" || iType == "028") append("电子")
    if (iType == "004" || iType == "028") append("专用")
}

private fun DetailsFapiaoItem.navTitle(): String {
    // Any id of zero or below gets the generic title whatever the type.
    if (id <= 0L) return "发票详情"
    return when (type) {
        0 -> "收购发票 $iNo"
        1 -> "销售发票 $iNo"
        else -> "增值税${zzsPrefix()}发票 $iNo"
    }
}

private fun DetailsFapiaoItem.statusSuffix(): String = when {
    // Voiding is checked first, so an item that is both voided and red-flushed shows only "(已作废)".
    isInvalid -> "(已作废)"
    redId > 0L -> "(已红冲)"
    else -> ""
}

private fun DetailsFapiaoItem.toSgInfo(): SgFapiaoDetailInfo = SgFapiaoDetailInfo(
    id = id,
    type = type,
    iNo = iNo,
    iType = iType,
    amount = amount,
    originalId = originalId,
    originalNo = originalNo,
    isInvalid = isInvalid,
    redId = redId,
    sName = sName,
    sCode = sCode,
    sAddress = sAddress,
    sPhone = sPhone,
    makeName = makeName,
    makeTime = makeTime,
    invoice = invoice,
    pdf = pdf
)

private fun DetailsFapiaoItem.toXsInfo(): XsFapiaoDetailInfo = XsFapiaoDetailInfo(
    id = id,
    type = type,
    iNo = iNo,
    iType = iType,
    amount = amount,
    originalId = originalId,
    originalNo = originalNo,
    isInvalid = isInvalid,
    redId = redId,
    sName = sName,
    sCode = sCode,
    sAddress = sAddress,
    sPhone = sPhone,
    makeName = makeName,
    makeTime = makeTime,
    invoice = invoice,
    pdf = pdf
)

private fun DetailsFapiaoItem.toZzsInfo(): ZzsFapiaoDetailInfo = ZzsFapiaoDetailInfo(
    id = id,
    type = type,
    iNo = iNo,
    iType = iType,
    amount = amount,
    originalId = originalId,
    originalNo = originalNo,
    isTax = isTax,
    isInvalid = isInvalid,
    redId = redId,
    sName = sName,
    sCode = sCode,
    sAddress = sAddress,
    sPhone = sPhone,
    makeName = makeName,
    makeTime = makeTime,
    invoice = invoice,
    pdf = pdf
)

private fun FapiaoBillInfo.toRouteMap(): Map<String, Any?> = mapOf(
    "billId" to billId,
    "billType" to billType,
    "saleStatus" to saleStatus,
    "deleted" to deleted,
    "firstImg" to firstImg,
    "carVideo" to carVideo,
    "firstLicenceDate" to firstLicenceDate,
    "departureDate" to departureDate,
    "carType" to carType,
    "truckType" to truckType,
    "carSystem" to carSystem,
    "date" to date
)

// Looks the field up by its plain key, then with the "__" and "__ob_" prefixes.
private fun Map<String, Any?>.readField(name: String): Any? =
    this[name] ?: this["__$name"] ?: this["__ob_$name"]

private fun Map<String, Any?>.responseCode(): Int {
    // Long.MIN_VALUE marks a missing or unreadable "code", so a real code of 0 still wins over
    // "status". For example, {"code":0,"status":500} gives 0.
    val apiCode = this["code"].asLong(Long.MIN_VALUE)
    return if (apiCode != Long.MIN_VALUE) {
        apiCode.toInt()
    } else {
        this["status"].asLong().toInt()
    }
}

private fun Map<String, Any?>.responseMessage(defaultMessage: String): String =
    this["msg"].asText(defaultMessage).ifBlank { defaultMessage }

private fun Any?.asRecord(): Map<String, Any?>? = when (this) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> toMapValue()
    is String -> this.trim().takeIf { it.isNotEmpty() }?.let { runCatching { JSONObject(it).toMapValue() }.getOrNull() }
    else -> null
}

private fun Any?.asAnyList(): List<Any?> = when (this) {
    null, JSONObject.NULL -> emptyList()
    is List<*> -> this
    is JSONArray -> toListValue()
    is String -> {
        val raw = trim()
        if (raw.isEmpty()) {
            emptyList()
        } else {
            // A string is parsed as an array first, then as an object whose "data" or "list" holds
            // the list. Text that parses as neither gives an empty list.
            runCatching { JSONArray(raw).toListValue() }.getOrNull()
                ?: runCatching { JSONObject(raw).toMapValue() }.getOrNull()?.nestedListValue()
                ?: emptyList()
        }
    }
    else -> asRecord()?.nestedListValue().orEmpty()
}

/**
 * An empty "data" falls through to "list", so {"data":[],"list":[1]} gives [1].
 */
private fun Map<String, Any?>.nestedListValue(): List<Any?> =
    this["data"].asAnyList().takeIf { it.isNotEmpty() }
        ?: this["list"].asAnyList().takeIf { it.isNotEmpty() }
        ?: emptyList()

private fun Any?.asText(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
}

private fun Any?.asLong(defaultValue: Long = 0): Long = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Long -> this
    is Int -> toLong()
    is Number -> toLong()
    is String -> this.trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Double -> this
    is Number -> toDouble()
    is String -> this.trim().toDoubleOrNull() ?: defaultValue
    is Boolean -> if (this) 1.0 else 0.0
    else -> defaultValue
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> this.trim().lowercase() in setOf("1", "true")
    else -> defaultValue
}

private fun JSONObject.toMapValue(): Map<String, Any?> = buildMap {
    keys().forEach { key ->
        put(key, opt(key).toJsonValue())
    }
}

private fun JSONArray.toListValue(): List<Any?> = buildList(length()) {
    for (index in 0 until length()) {
        add(opt(index).toJsonValue())
    }
}

/**
 * Converts nested org.json values recursively, so results hold only maps, lists and plain values,
 * and JSONObject.NULL becomes null.
 */
private fun Any?.toJsonValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMapValue()
    is JSONArray -> toListValue()
    else -> this
}
