package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.shop.services.ShareCarConfigSelection
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase(Locale.ROOT) in setOf("true", "1", "yes", "是")
        else -> defaultValue
    }
}

private fun pickFlag(
    remoteValue: Any?,
    localValue: Any?
): Any? {
    // A non-null local value always wins, even false or 0; the remote value is used only when the
    // local one is null.
    return localValue ?: remoteValue
}

// Cycles the introduce mode index: 0 -> 1 -> 3 -> 4 -> 0.
private fun Int.nextShareCarIntroduceIndex(): Int {
    // Any value outside the cycle, including 2 or a negative number, restarts at 0.
    return when (this) {
        0 -> 1
        1 -> 3
        3 -> 4
        else -> 0
    }
}

private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> {
            mapNotNull { item ->
                val text = item.asConfigNameString()
                text.takeIf { it.isNotBlank() }
            }.normalizeConfigNameList()
        }
        is JSONArray -> {
            (0 until length()).mapNotNull { index ->
                val text = this.opt(index).asConfigNameString()
                text.takeIf { it.isNotBlank() }
            }.normalizeConfigNameList()
        }
        is String -> {
            val text = this.trim()
            when {
                // Text that starts like JSON but fails to parse gives an empty list; it is not
                // split as plain text.
                text.startsWith("[") -> runCatching { JSONArray(text).asStringList() }.getOrDefault(emptyList<String>())
                text.startsWith("{") -> runCatching { JSONObject(text).asStringList() }.getOrDefault(emptyList<String>())
                else -> splitConfigNameText(text)
            }
        }
        is JSONObject -> {
            val map = asMap()
            val nested = map.extractConfigNameList()
            if (nested.isNotEmpty()) {
                nested
            } else {
                listOfNotNull(asConfigNameString().takeIf { it.isNotBlank() })
            }
        }
        is Map<*, *> -> {
            val map = asMap()
            val nested = map.extractConfigNameList()
            if (nested.isNotEmpty()) {
                nested
            } else {
                listOfNotNull(asConfigNameString().takeIf { it.isNotBlank() })
            }
        }
        else -> emptyList()
    }
}

private fun Any?.asConfigNameString(): String {
    if (this is ShareCarConfigSelection) {
        return name.trim()
    }
    val map = asMap()
    if (map.isNotEmpty()) {
        val nestedName = map.pickFirstMeaningfulText(
            "name",
            "configName",
            "config_name",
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
            "config"
        )
        return nestedName.normalizeConfigName()
    }
    return asString().trim().normalizeConfigName()
}

private fun Map<String, Any?>.extractConfigNameList(): List<String> {
    val arrayKeys = listOf(
        "list",
        "configList",
        "configs",
        "carConfigList",
        "carConfigs",
        "configItems",
        "configuration",
        "configInfo",
        "configIntro",
        "remarks",
        "remark",
        "description",
        "desc",
        "content"
    )
    // Keys are tried in order, and the first key that gives a non-empty list decides the result.
    arrayKeys.forEach { key ->
        val list = this[key].asStringList()
        if (list.isNotEmpty()) return list
    }
    return emptyList()
}

/**
 * Entries are split before distinct, so repeats across entries collapse; the cap of 12 applies
 * after that.
 */
private fun List<String>.normalizeConfigNameList(): List<String> {
    return this
        .flatMap { splitConfigNameText(it) }
        .distinct()
        .take(12)
}

private fun splitConfigNameText(value: String): List<String> {
    val cleaned = value
        .replace("【配置简介】", " ")
        .replace("【配置】", " ")
        .replace("配置简介：", " ")
        .replace("配置:", " ")
        .replace("配置：", " ")
        .replace("等等配置", " ")
        .replace("等配置", " ")
        .trim()
    if (cleaned.isBlank()) return emptyList()
    // For example, "A，B/C  D" becomes [A, B, C, D].
    return cleaned
        .split(Regex("[\\s,，、;；/|]+"))
        .map { it.normalizeConfigName() }
        .filter { it.isNotBlank() }
}

private fun String.normalizeConfigName(): String {
    val cleaned = this
        .trim()
        .trim('，', ',', '、', ';', '；', '.', '。', '：', ':')
        .replace("等等配置", "")
        .replace("等配置", "")
        .trim()
    if (cleaned.isBlank()) return ""
    // Placeholder tokens count as no name, so callers drop them as blank.
    if (cleaned in setOf("●", "-", "--", "无", "暂无", "配置", "配置简介", "true", "false", "0")) {
        return ""
    }
    return cleaned
}

private fun Map<String, Any?>.responseCode(): Int {
    // "status" is used only when "code" is absent or not numeric, e.g. {"status": "200"} gives
    // 200; neither key gives 0.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    return this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }
}
