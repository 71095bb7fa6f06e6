package cn.valrorio.user.services

import cn.valrorio.common.models.AccountManagerRouteParams
import cn.valrorio.common.models.AccountOwnerVipRouteParams
import cn.valrorio.common.models.AccountTargetVipRouteParams
import cn.valrorio.common.models.AccountVipRouteParams
import cn.valrorio.common.models.CheckVipStatus2Params
import cn.valrorio.common.models.CheckVipStatusParams
import cn.valrorio.common.models.VerifyFapiaoCheckParams
import cn.valrorio.common.models.VerifyFapiaoRouteParams
import cn.valrorio.common.models.VerifyIdentityCheckParams
import cn.valrorio.common.models.VerifyIdentityReadParams
import cn.valrorio.common.models.VerifyLivingAccountQueryParams
import cn.valrorio.common.models.VerifyLivingCheckParams
import cn.valrorio.common.models.VerifyLivingReadParams
import cn.valrorio.common.models.VerifyLivingRouteParams

import org.json.JSONArray
import org.json.JSONObject

val accountService = AccountService.getInstance()

private fun CheckVipStatusParams.toMap(): Map<String, Any?> = mapOf("userId" to userId)

private fun CheckVipStatus2Params.toMap(): Map<String, Any?> =
    mapOf("userId" to userId, "type" to type, "id" to id)

private fun VerifyIdentityCheckParams.toMap(): Map<String, Any?> = mapOf("userId" to userId)

private fun VerifyIdentityReadParams.toMap(): Map<String, Any?> = mapOf("userId" to userId)

private fun VerifyLivingCheckParams.toMap(): Map<String, Any?> = mapOf("userId" to userId)

private fun VerifyLivingReadParams.toMap(): Map<String, Any?> =
    mapOf("userId" to userId, "type" to type)

private fun VerifyLivingAccountQueryParams.toMap(): Map<String, Any?> =
    mapOf("userId" to userId, "type" to type, "pageNum" to pageNum, "pageSize" to pageSize)

private fun VerifyFapiaoCheckParams.toMap(): Map<String, Any?> = mapOf("userId" to userId)

private fun AccountVipRouteParams.toMap(): Map<String, Any?> = mapOf("up" to up)

private fun AccountOwnerVipRouteParams.toMap(): Map<String, Any?> =
    mapOf("up" to up, "vip" to vip, "target" to target)

private fun AccountTargetVipRouteParams.toMap(): Map<String, Any?> =
    mapOf("target" to target, "vid" to vid)

/**
 * The type key is left out when blank, so a caller gets only index, for example {index=2} rather
 * than {index=2, type=}.
 */
private fun AccountManagerRouteParams.toMap(): Map<String, Any?> {
    val criteria = linkedMapOf<String, Any?>("index" to index)
    if (type.isNotBlank()) {
        criteria["type"] = type
    }
    return criteria
}

private fun VerifyFapiaoRouteParams.toMap(): Map<String, Any?> =
    mapOf("invoice" to invoice, "target" to target)

private fun VerifyLivingRouteParams.toMap(): Map<String, Any?> = mapOf("index" to index)

/**
 * Accepts a map, a JSONObject or JSON text and returns null for anything else, for blank text or
 * for text that fails to parse as an object.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    when (this) {
        is Map<*, *> -> {
            val result = linkedMapOf<String, Any?>()
            for ((key, value) in this) {
                // Null keys are skipped and other keys become strings, so a key of 1 is stored as
                // "1".
                if (key != null) {
                    result[key.toString()] = normalizeJsonValue(value)
                }
            }
            return result
        }
        is JSONObject -> return toMap()
        is String -> {
            val raw = trim()
            if (raw.isEmpty()) return null
            // Parse failures are swallowed here, so malformed JSON yields null rather than an
            // exception.
            return runCatching { JSONObject(raw).toMap() }.getOrNull()
        }
        else -> return null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // opt reads the value without throwing for the key just taken from the iterator; nested
        // values are converted below.
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

/**
 * JSONObject.NULL becomes null and nested objects and arrays turn into maps and lists recursively,
 * so callers never see org.json types.
 */
internal fun normalizeJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> List(value.length()) { index -> normalizeJsonValue(value.opt(index)) }
    else -> value
}

/**
 * Numbers are truncated, so 3.9 gives 3; text such as "12" parses, while "1.5" or other types give
 * the default.
 */
internal fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: defaultValue
    else -> defaultValue
}
