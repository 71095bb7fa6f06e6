package cn.valrorio.book.pages.book.common.contract_filter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BookServiceBookContact
import org.json.JSONArray
import org.json.JSONObject

private fun List<BookServiceBookContact>.toContractFilterContacts(): List<ContractFilterContact> = mapNotNull { item ->
    val userId = item.userId
    // Contacts without a positive userId are dropped. A blank name falls back to nickname.
    if (userId <= 0L) return@mapNotNull null
    ContractFilterContact(
        userId = userId,
        name = item.name.ifBlank { item.nickname },
        phone = item.phone,
        avatar = item.portrait,
    )
}

private fun List<ContractFilterContact>.filterByKeyword(keyword: String): List<ContractFilterContact> {
    // Both sides are lowercased and stripped of spaces, so "Zhang San" matches "zhangsan".
    val text = keyword.normalizeSearchText()
    // A blank keyword returns the whole list unchanged.
    if (text.isBlank()) return this
    return filter { contact ->
        contact.name.normalizeSearchText().contains(text) ||
            contact.phone.normalizeSearchText().contains(text)
    }
}

private fun String.normalizeSearchText(): String = lowercase().replace(" ", "")

private fun Any?.toContractFilterParam(): ContractFilterParam {
    // Input that is not a map, or is unparseable JSON, gives a default param.
    val map = asMap() ?: return ContractFilterParam()
    // A missing or blank brand gets the same "全部" default.
    val brand = map["brand"].asString("全部").ifBlank { "全部" }
    val brandInfo = map["brandInfo"].asMap()
    val usePerson = map["usePerson"].asMap()
    return ContractFilterParam(
        brand = brand,
        brandInfo = ContractFilterBrandInfo(
            brand = brandInfo?.get("brand").asString(""),
            carBrandId = brandInfo?.get("carBrandId").asString(""),
            carSeries = brandInfo?.get("carSeries").asString(""),
            carSeriesId = brandInfo?.get("carSeriesId").asString(""),
        ),
        usePerson = ContractFilterUsePerson(
            name = usePerson?.get("name").asString(""),
            userId = usePerson?.get("userId").asLong(0L),
        ),
        links = map["links"].toContractLinks(),
    )
}

private fun Any?.toContractLinks(): List<ContractFilterLink> {
    val ids = mutableSetOf<Long>()
    return asRecordList().mapNotNull { map ->
        val id = map["bookId"].asLong(0L)
        val name = map["name"].asString("").ifBlank { map["bookName"].asString("") }
        // The first entry wins for a repeated bookId. Entries need a positive id and a non-blank
        // name, and "bookName" is used when "name" is blank.
        if (id > 0L && name.isNotBlank() && id !in ids) {
            ids += id
            ContractFilterLink(
                id = id,
                name = name,
            )
        } else {
            null
        }
    }
}

private fun Any?.toPersonalAuthList(): List<ContractPersonalAuthInfo> = when (this) {
    is List<*> -> mapNotNull { it.toPersonalAuthInfo() }
    is Array<*> -> mapNotNull { it.toPersonalAuthInfo() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toPersonalAuthInfo() }
    is String -> runCatching { JSONArray(this).toPersonalAuthList() }.getOrElse { emptyList() }
    else -> emptyList()
}

private fun Any?.toPersonalAuthInfo(): ContractPersonalAuthInfo? {
    val map = asMap() ?: return null
    val userId = map["userId"].asLong(0L)
    // Entries without a positive userId are skipped.
    if (userId <= 0L) return null
    return ContractPersonalAuthInfo(
        userId = userId,
        name = map["name"].asString(""),
    )
}

// Route params may arrive wrapped in a nested "param" or "data" map.
private fun Map<String, Any?>.unwrapRouteParams(): Map<String, Any?> {
    val nestedParam = this["param"].asMap()
    val nestedData = this["data"].asMap()
    return when {
        // A map with any route key is used as is, even if it also nests "param" or "data".
        hasContractRouteKeys() -> this
        nestedParam?.hasContractRouteKeys() == true -> nestedParam
        nestedData?.hasContractRouteKeys() == true -> nestedData
        else -> this
    }
}

private fun Map<String, Any?>.hasContractRouteKeys(): Boolean =
    containsKey("title") ||
        containsKey("event") ||
        containsKey("callbackId") ||
        containsKey("brandEvent") ||
        containsKey("bookId") ||
        containsKey("carType") ||
        containsKey("param")

private fun Any?.asRecordList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is Array<*> -> mapNotNull { it.asMap() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asMap() }
    is String -> runCatching { JSONArray(this).asRecordList() }.getOrElse { emptyList() }
    else -> emptyList()
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) ->
            key.toString() to value
        }

        is JSONObject -> keys().asSequence().associateWith { key -> opt(key) }
        is String -> runCatching { JSONObject(this).asMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    // JSONObject.NULL counts as missing. Nested maps, lists and other types also give the default.
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
}

private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

private fun readCloseAction(state: State<(() -> Unit)?>): (() -> Unit)? = state.value

private fun readSelectAction(state: State<((String, Map<String, Any?>) -> Unit)?>): ((String, Map<String, Any?>) -> Unit)? = state.value

private fun setSearchKeyword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBrandText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBookText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTitleText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFilterParam(state: MutableState<ContractFilterParam>, value: ContractFilterParam) {
    state.value = value
}

private fun setContactList(state: MutableState<List<ContractFilterContact>>, value: List<ContractFilterContact>) {
    state.value = value
}

private fun setBookOptions(state: MutableState<List<ContractFilterBookOption>>, value: List<ContractFilterBookOption>) {
    state.value = value
}
