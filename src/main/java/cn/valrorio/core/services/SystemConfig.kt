/*
 * Holds a set of system settings with defaults. It turns them into an ordered map for caching and
 * overwrites them from a loosely typed map. updateFromRaw passes each field's current value as the
 * fallback to one of four private readers. A key that is absent, null or of an unusable type
 * therefore leaves that field unchanged. The readers coerce between strings, numbers and booleans,
 * so raw values need not match the declared types.
 */
package cn.valrorio.core.services

data class SystemConfig(
    var carVersion: String = "V1",
    var carViewMaximum: Int = 50,
    var barBg: String = "",
    var noticeMsg: String = "",
    var marketBoard: String = "",
    var maintainBuy: String = "开通",
    var maintainTip: String = "",
    var maintainDate: String = "",
    var dyBuy: Int = 1,
    var ksBuy: Int = 1,
    var tianditu: Boolean = false,
    var tiandituKey: String = "",
    var maintainRecordBoard: String = "",
    var maintainBoard: String = "",
    var authSignature: Boolean = false,
    var vinRate: Int = 0,
    var shopUrl: String = "",
    var living: Boolean = false,
    var hot: List<String> = emptyList(),
    var maintainRecord: Boolean = true,
    var batteryReport: Boolean = false,
    var qimoyiBuy: Boolean = true,
    var breakrules: Boolean = false,
    var showDyshop: Boolean = true,
    var iosPay: String = "",
    var showShareLang: Boolean = false,
) {
    /**
     * Keys equal the property names, and linkedMapOf keeps them in declaration order.
     */
    fun toCacheObject(): Map<String, Any> = linkedMapOf(
        "carVersion" to carVersion,
        "carViewMaximum" to carViewMaximum,
        "barBg" to barBg,
        "noticeMsg" to noticeMsg,
        "marketBoard" to marketBoard,
        "maintainBuy" to maintainBuy,
        "maintainTip" to maintainTip,
        "maintainDate" to maintainDate,
        "dyBuy" to dyBuy,
        "ksBuy" to ksBuy,
        "tianditu" to tianditu,
        "tiandituKey" to tiandituKey,
        "maintainRecordBoard" to maintainRecordBoard,
        "maintainBoard" to maintainBoard,
        "authSignature" to authSignature,
        "vinRate" to vinRate,
        "shopUrl" to shopUrl,
        "living" to living,
        "hot" to hot,
        "maintainRecord" to maintainRecord,
        "batteryReport" to batteryReport,
        "qimoyiBuy" to qimoyiBuy,
        "breakrules" to breakrules,
        "showDyshop" to showDyshop,
        "iosPay" to iosPay,
        "showShareLang" to showShareLang,
    )

    /**
     * Each field is read on its own, so a bad value under one key does not affect the others. For
     * example, {"vinRate": "15", "living": "yes"} sets vinRate to 15 and living to true, and every
     * other field keeps its value.
     */
    fun updateFromRaw(raw: Map<String, Any?>) {
        carVersion = raw.readString("carVersion", carVersion)
        carViewMaximum = raw.readNumber("carViewMaximum", carViewMaximum)
        barBg = raw.readString("barBg", barBg)
        noticeMsg = raw.readString("noticeMsg", noticeMsg)
        marketBoard = raw.readString("marketBoard", marketBoard)
        maintainBuy = raw.readString("maintainBuy", maintainBuy)
        maintainTip = raw.readString("maintainTip", maintainTip)
        maintainDate = raw.readString("maintainDate", maintainDate)
        dyBuy = raw.readNumber("dyBuy", dyBuy)
        ksBuy = raw.readNumber("ksBuy", ksBuy)
        tianditu = raw.readBoolean("tianditu", tianditu)
        tiandituKey = raw.readString("tiandituKey", tiandituKey)
        maintainRecordBoard = raw.readString("maintainRecordBoard", maintainRecordBoard)
        maintainBoard = raw.readString("maintainBoard", maintainBoard)
        authSignature = raw.readBoolean("authSignature", authSignature)
        vinRate = raw.readNumber("vinRate", vinRate)
        shopUrl = raw.readString("shopUrl", shopUrl)
        living = raw.readBoolean("living", living)
        hot = raw.readStringList("hot", hot)
        maintainRecord = raw.readBoolean("maintainRecord", maintainRecord)
        batteryReport = raw.readBoolean("batteryReport", batteryReport)
        qimoyiBuy = raw.readBoolean("qimoyiBuy", qimoyiBuy)
        breakrules = raw.readBoolean("breakrules", breakrules)
        showDyshop = raw.readBoolean("showDyshop", showDyshop)
        iosPay = raw.readString("iosPay", iosPay)
        showShareLang = raw.readBoolean("showShareLang", showShareLang)
    }

    companion object {
        /**
         * Gives an instance with all constructor defaults, such as carViewMaximum 50 and
         * maintainRecord true.
         */
        fun createDefault(): SystemConfig = SystemConfig()
    }
}

/**
 * Numbers and booleans become their toString text, so 3 gives "3". Lists, maps and other types
 * keep the fallback.
 */
private fun Map<String, Any?>.readString(key: String, fallback: String): String {
    val value = this[key] ?: return fallback
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> fallback
    }
}

/**
 * A list keeps its string, number and boolean elements as text and drops the rest, so an empty or
 * all-invalid list gives an empty list, not the fallback. A string is split on commas, trimmed and
 * stripped of blank parts: " a, ,b " gives [a, b].
 */
private fun Map<String, Any?>.readStringList(key: String, fallback: List<String>): List<String> {
    val value = this[key] ?: return fallback
    return when (value) {
        is List<*> -> value.mapNotNull {
            when (it) {
                is String -> it
                is Number, is Boolean -> it.toString()
                else -> null
            }
        }
        is String -> value.split(",").map(String::trim).filter { it.isNotEmpty() }
        else -> fallback
    }
}

/**
 * NaN and infinite doubles keep the fallback, and other numbers are truncated, so 7.9 gives 7.
 * After trimming, a string must parse as a whole Int, so "7.5" or "" keep the fallback. A boolean
 * becomes 1 or 0.
 */
private fun Map<String, Any?>.readNumber(key: String, fallback: Int): Int {
    val value = this[key] ?: return fallback
    return when (value) {
        is Number -> if (value.toDouble().isFinite()) value.toInt() else fallback
        is String -> value.trim().toIntOrNull() ?: fallback
        is Boolean -> if (value) 1 else 0
        else -> fallback
    }
}

/**
 * After trimming and lowercasing, any string other than "true", "1" or "yes" gives false rather
 * than the fallback, so "no", "" or "on" all switch the setting off. A number counts as true only
 * when toInt is nonzero, so 0.5 gives false.
 */
private fun Map<String, Any?>.readBoolean(key: String, fallback: Boolean): Boolean {
    val value = this[key] ?: return fallback
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "true", "1", "yes" -> true
            else -> false
        }
        else -> fallback
    }
}
