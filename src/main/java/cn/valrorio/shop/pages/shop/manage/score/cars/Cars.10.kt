package cn.valrorio.shop.pages.shop.manage.score.cars

import org.json.JSONArray
import org.json.JSONObject

// Helpers that turn loose values (lists, JSON arrays, JSON objects, plain strings) into cleaned text lists and
// configuration names.
private fun Any?.asStringList(): List<String> {
    // Every branch's result is trimmed, cleared of blanks and deduplicated, keeping first-seen
    // order.
    val value = this
    return when (value) {
        is List<*> -> value
            .mapNotNull { it.asFilterText().takeIf(String::isNotBlank) }
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                value.opt(index).asFilterText().takeIf(String::isNotBlank)?.let(::add)
            }
        }
        is String -> value.trim().let { text ->
            when {
                text.isBlank() -> emptyList()
                // If bracketed text is not valid JSON, the whole trimmed text becomes one entry
                // instead of being dropped.
                text.startsWith("[") -> runCatching {
                    val array = JSONArray(text)
                    buildList {
                        for (index in 0 until array.length()) {
                            array.opt(index).asFilterText().takeIf(String::isNotBlank)?.let(::add)
                        }
                    }
                }.getOrElse { listOf(text) }
                // Only commas split plain text here; other separators stay inside an entry.
                text.contains(",") -> text.split(",").map(String::trim).filter(String::isNotBlank)
                else -> listOf(text)
            }
        }
        // Objects yield the first non-empty list found under the known keys, in this order.
        is JSONObject -> value.asMap()?.let { map ->
            listOf("list", "items", "values", "selected", "value", "name", "label", "title", "text").firstNotNullOfOrNull { key ->
                map[key].asStringList().takeIf { it.isNotEmpty() }
            }
        } ?: emptyList()
        is Map<*, *> -> value.asMap()?.let { map ->
            listOf("list", "items", "values", "selected", "value", "name", "label", "title", "text").firstNotNullOfOrNull { key ->
                map[key].asStringList().takeIf { it.isNotEmpty() }
            }
        } ?: emptyList()
        else -> emptyList()
    }.map(String::trim).filter(String::isNotBlank).distinct()
}

private fun Map<String, Any?>.extractConfigNameList(): List<String> {
    listOf("configList", "configs", "carConfigList", "carConfigs", "configItems").forEach { key ->
        this[key].asConfigNameList().takeIf { it.isNotEmpty() }?.let { return it }
    }
    this["config"].asMap()?.let { configMap ->
        listOf("list", "configList", "configs", "carConfigList", "remarks", "description", "desc", "content").forEach { key ->
            configMap[key].asConfigNameList().takeIf { it.isNotEmpty() }?.let { return it }
        }
    }
    // When no known key matches, "config" itself is read as a list, a string or a nested object.
    return this["config"].asConfigNameList()
}

private fun Any?.asConfigNameList(): List<String> {
    val value = this
    return when (value) {
        is List<*> -> value
            .mapNotNull { item -> item.asConfigNameString().takeIf { it.isNotBlank() } }
            .normalizeConfigNameList()
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                value.opt(index).asConfigNameString().takeIf { it.isNotBlank() }?.let(::add)
            }
        }.normalizeConfigNameList()
        is String -> splitConfigNameText(value).normalizeConfigNameList()
        is JSONObject -> value.asMap()?.extractConfigNameList() ?: emptyList()
        is Map<*, *> -> value.asMap()?.extractConfigNameList() ?: emptyList()
        else -> emptyList()
    }
}

private fun Any?.asConfigNameString(): String {
    // A map with no non-blank value under these keys yields an empty string, which callers filter
    // out.
    return asMap()?.let { map ->
        listOf(
            "name",
            "configName",
            "carConfigName",
            "paramName",
            "cnName",
            "label",
            "title",
            "value",
            "text",
            "content",
            "remarks",
            "remark",
            "description",
            "desc",
        ).firstNotNullOfOrNull { key ->
            map[key].asString().takeIf(String::isNotBlank)
        } ?: ""
    } ?: asString()
}

// Splits every entry further and keeps at most twelve distinct names.
private fun List<String>.normalizeConfigNameList(): List<String> {
    // Duplicates are removed before the cap, so repeats never use up one of the twelve slots:
    // "A,B,A" gives [A, B].
    return flatMap(::splitConfigNameText)
        .map(String::trim)
        .filter(String::isNotBlank)
        .distinct()
        .take(12)
}

// Strips the usual config labels, then parses JSON text or splits on common separators.
private fun splitConfigNameText(value: String): List<String> {
    val text = value
        .replace("【配置简介】", " ")
        .replace("【配置】", " ")
        .replace("配置简介：", " ")
        .replace("配置：", " ")
        .replace("等等配置", " ")
        .replace("等配置", " ")
        .trim()
    if (text.isBlank()) return emptyList()
    return when {
        // Unlike asStringList, text that looks like JSON but fails to parse yields an empty list.
        text.startsWith("[") -> runCatching {
            JSONArray(text).asStringList()
        }.getOrDefault(emptyList())
        text.startsWith("{") -> runCatching {
            JSONObject(text).asStringList()
        }.getOrDefault(emptyList())
        else -> text.split(Regex("[\\s,，、;；/|]+")).filter(String::isNotBlank)
    }
}
