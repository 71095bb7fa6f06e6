package cn.valrorio.book.pages.book.common.stock

import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.StockFilterParams
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The data-class copy is shallow. The brand info and person refs are rebuilt so that changes to
 * them do not reach the original. The other lists are still shared.
 */
private fun StockFilterParams.copyCommonStockParams(): StockFilterParams {
    return copy(
        brandInfo = BrandFilterInfo(
            brandInfo.brand,
            brandInfo.carBrandId,
            brandInfo.series,
            brandInfo.carSeriesId
        ),
        getcarPerson = PersonFilterRef(getcarPerson.name, getcarPerson.userId),
        getcarPersons = getcarPersons.map { PersonFilterRef(it.name, it.userId) },
        hechePersons = hechePersons.map { PersonFilterRef(it.name, it.userId) }
    )
}

/**
 * Brand info and person refs get fresh instances. Lists such as carports and filters are assigned
 * by reference and remain shared with the source.
 */
private fun StockFilterParams.applyCommonStockParamsFrom(source: StockFilterParams) {
    pageIndex = source.pageIndex
    brand = source.brand
    brandInfo = BrandFilterInfo(
        source.brandInfo.brand,
        source.brandInfo.carBrandId,
        source.brandInfo.series,
        source.brandInfo.carSeriesId
    )
    location = source.location
    carport = source.carport
    carports = source.carports
    getcarChannel = source.getcarChannel
    getcarChannels = source.getcarChannels
    customerSources = source.customerSources
    payAccounts = source.payAccounts
    items = source.items
    filter = source.filter
    filters = source.filters
    getcarPerson = PersonFilterRef(source.getcarPerson.name, source.getcarPerson.userId)
    getcarPersons = source.getcarPersons.map { PersonFilterRef(it.name, it.userId) }
    hechePersons = source.hechePersons.map { PersonFilterRef(it.name, it.userId) }
    churus = source.churus
    reports = source.reports
    profits = source.profits
    carLabels = source.carLabels
    saletype = source.saletype
    loan = source.loan
    links = source.links
    kaipiaos = source.kaipiaos
    positive = source.positive
    search = source.search
    dateType = source.dateType
    startDate = source.startDate
    endDate = source.endDate
    startInuseDate = source.startInuseDate
    endInuseDate = source.endInuseDate
}

private fun Bill.commonStockRenderKey(index: Int): String {
    val clickFlag = if (click) "1" else "0"
    // The index and click flag are part of the key, so reordering a bill or toggling its click
    // state gives a different key.
    return "${bookId}_${billId}_${index}_${carVIN}_${licenseNumber}_${carSystem}_$clickFlag"
}

private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value.toJsonValue() }
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        is Number, is Boolean, is CharSequence -> null
        else -> toFieldMap()
    }
}

private fun Any?.asLongList(): List<Long> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> mapNotNull { it.asLongOrNull() }
        is JSONArray -> (0 until length()).mapNotNull { opt(it).asLongOrNull() }
        is String -> split(",", "|", " ").mapNotNull { part ->
            part.trim().takeIf { it.isNotEmpty() }?.toLongOrNull()
        }
        else -> listOfNotNull(asLongOrNull())
    }
}

private fun Any?.asStringList(): List<String> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is JSONArray -> toListValue().mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }
        is Collection<*> -> mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }
        is Array<*> -> mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }
        is String -> {
            val trimmed = trim()
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                // Bracketed text that is not valid JSON is split on delimiters instead
                runCatching {
                    JSONArray(trimmed).toListValue().mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }
                }.getOrElse {
                    split(",", "|").mapNotNull { part -> part.trim().takeIf { it.isNotBlank() } }
                }
            } else {
                // Unlike asLongList, spaces do not separate items here, so "a b" stays one entry.
                split(",", "|").mapNotNull { part -> part.trim().takeIf { it.isNotBlank() } }
            }
        }
        else -> listOfNotNull(asString().takeIf { it.isNotBlank() })
    }
}

private fun Any?.toPersonFilterRefs(): List<PersonFilterRef> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is JSONArray -> toListValue().mapNotNull { it.asMap()?.toPersonFilterRef() }
        is Collection<*> -> mapNotNull { it.asMap()?.toPersonFilterRef() }
        is Array<*> -> mapNotNull { it.asMap()?.toPersonFilterRef() }
        else -> asMap()?.let { listOfNotNull(it.toPersonFilterRef()) } ?: emptyList()
    }
}

private fun Map<String, Any?>.toPersonFilterRef(): PersonFilterRef? {
    val name = this["name"].asString()
    // "userId" takes precedence, "id" is the fallback
    val userId = this["userId"].asLong(this["id"].asLong())
    // A person is dropped only when both the name is blank and the id is not positive, so a named
    // entry with id 0 is still kept.
    if (name.isBlank() && userId <= 0L) return null
    return PersonFilterRef(name, userId)
}

private fun Map<String, Any?>.toBrandFilterInfo(): BrandFilterInfo {
    return BrandFilterInfo(
        this["brand"].asString(),
        this["carBrandId"].asString(),
        this["series"].asString(),
        this["carSeriesId"].asString()
    )
}

private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val text = trim().lowercase(Locale.ROOT)
            // Only "true", "1" and "yes" count as true, ignoring case and surrounding spaces. Any
            // other string, such as "no" or "", gives false rather than the default.
            text == "true" || text == "1" || text == "yes"
        }
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    // A null or unparseable value falls back to defaultValue, which is 0 unless given.
    return asLongOrNull() ?: defaultValue
}

private fun Any?.asLongOrNull(): Long? {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull()
        else -> null
    }
}
