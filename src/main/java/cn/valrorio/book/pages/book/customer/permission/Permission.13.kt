package cn.valrorio.book.pages.book.customer.permission

import org.json.JSONArray
import org.json.JSONObject

// Pads the member list with empty placeholder contacts (id -1) so the matrix keeps extra columns.
private fun withCustomerPermissionPlaceholders(
    contacts: List<CustomerPermissionContact>
): List<CustomerPermissionContact> {
    val result = contacts.toMutableList()
    // Fewer than four members are padded to four, then one more is added: 2 contacts give 5
    // entries. Four or more always get three extras: 6 give 9.
    if (result.size < 4) {
        repeat(4 - result.size) {
            result.add(CustomerPermissionContact(id = -1L))
        }
        result.add(CustomerPermissionContact(id = -1L))
    } else {
        repeat(3) {
            result.add(CustomerPermissionContact(id = -1L))
        }
    }
    return result
}

private fun CustomerPermissionContact.permissionValue(key: CustomerPermissionKey): Boolean {
    return when (key) {
        CustomerPermissionKey.MyCustomer -> isMyCustomer
        CustomerPermissionKey.Customer -> isCustomer
        CustomerPermissionKey.Search -> isCustomerSearch
        CustomerPermissionKey.Delete -> isCustomerDelete
        CustomerPermissionKey.Fail -> isCustomerFail
    }
}

private fun CustomerPermissionContact.toggleViewValue(key: CustomerPermissionKey): Boolean {
    return when (key) {
        // The 管理员 role always shows these three as on and Delete/Fail as off, whatever the stored
        // flags say.
        CustomerPermissionKey.MyCustomer,
        CustomerPermissionKey.Customer,
        CustomerPermissionKey.Search -> role == "管理员" || permissionValue(key)
        CustomerPermissionKey.Delete,
        CustomerPermissionKey.Fail -> role != "管理员" && permissionValue(key)
    }
}

private fun CustomerPermissionContact.withPermission(
    key: CustomerPermissionKey,
    value: Boolean
): CustomerPermissionContact {
    return when (key) {
        CustomerPermissionKey.MyCustomer -> copy(isMyCustomer = value)
        CustomerPermissionKey.Customer -> copy(isCustomer = value)
        CustomerPermissionKey.Search -> copy(isCustomerSearch = value)
        CustomerPermissionKey.Delete -> copy(isCustomerDelete = value)
        CustomerPermissionKey.Fail -> copy(isCustomerFail = value)
    }
}

// Customer access depends on my-customer access: clearing the latter clears the former,
// and granting the former grants the latter.
private fun CustomerPermissionContact.applyLinkedPermission(
    key: CustomerPermissionKey,
    value: Boolean
): CustomerPermissionContact {
    return when (key) {
        CustomerPermissionKey.MyCustomer -> {
            if (!value) copy(isCustomer = false) else this
        }
        CustomerPermissionKey.Customer -> {
            if (value) copy(isMyCustomer = true) else this
        }
        CustomerPermissionKey.Search,
        CustomerPermissionKey.Delete,
        CustomerPermissionKey.Fail -> this
    }
}

private fun Any?.toApproverSelectionResult(): ApproverSelectionResult {
    val map = asMap() ?: return ApproverSelectionResult()
    return ApproverSelectionResult(
        userId = map["userId"].asLong(map["id"].asLong()),
        name = map["name"].asString(map["text"].asString())
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    // A missing or non-numeric code falls back to status, then 0.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // A present but blank msg still yields defaultValue.
    return this["msg"].asString(this["message"].asString(defaultValue))
        .ifBlank { defaultValue }
}

/**
 * Strings are parsed as JSON objects. Invalid JSON or a JSON array gives null rather than
 * throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (this as Map<String, Any?>)
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = when (val value = opt(key)) {
            // JSONObject.NULL becomes Kotlin null so the as* helpers see it as absent. Nesting is
            // converted recursively.
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index ->
        when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> toString()
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "true", "1", "yes" -> true
            "false", "0", "no" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
