/*
 * Works out a company name to show for a Shop, and whether the shop counts as company-authorized.
 * displayCorpName uses the trimmed corpName first. If that is blank it scans the corps entries,
 * which may be Maps, JSONObjects or JSON strings; asCorpMap turns each into a string-keyed map.
 * hasCorpDisplayAuth returns true when a name resolves, when bindCorp reads as bound, or when
 * corpStatus reads as approved.
 */
package cn.valrorio.shop.pages.home.components

import cn.valrorio.common.models.Shop
import java.util.Locale
import org.json.JSONObject

/**
 * Keys are tried in this order, and the first trimmed non-empty value wins, so the generic "name"
 * ranks below the specific keys.
 */
private val corpNameKeys = listOf(
    "corpName",
    "corp_name",
    "companyName",
    "company_name",
    "companyFullName",
    "company_full_name",
    "enterpriseName",
    "enterprise_name",
    "enterpriseFullName",
    "enterprise_full_name",
    "entName",
    "unitName",
    "authCorpName",
    "auth_corp_name",
    "certName",
    "licenseName",
    "businessName",
    "businessLicenseName",
    "licenseCompanyName",
    "name",
    "企业名称",
    "营业执照名称",
    "名称"
)

/**
 * Nested objects are searched only after no direct name key matches, in this order and
 * recursively.
 */
private val corpObjectKeys = listOf(
    "corp",
    "corpInfo",
    "company",
    "companyInfo",
    "enterprise",
    "enterpriseInfo",
    "authCorp",
    "authInfo",
    "cert",
    "certInfo",
    "license",
    "licenseInfo",
    "businessLicense",
    "businessLicenseInfo"
)

fun Shop?.displayCorpName(): String {
    if (this == null) return ""
    corpName.trim().takeIf { it.isNotEmpty() }?.let { return it }

    return firstCorpDisplayName(corps)
}

/**
 * A null shop is never authorized.
 */
fun Shop?.hasCorpDisplayAuth(): Boolean {
    if (this == null) return false
    if (displayCorpName().isNotBlank()) return true
    if (bindCorp.isPositiveCorpBind()) return true

    return isApprovedCorpStatus(corpStatus)
}

/**
 * Makes two passes over the list. For rows [pending "A", approved "B"], the first pass returns
 * "B". If no row is approved, the second pass returns "A". An empty list gives "".
 */
private fun firstCorpDisplayName(list: List<Any?>): String {
    list.forEach { item ->
        val map = item.asCorpMap() ?: return@forEach
        val name = pickCorpDisplayName(map).orEmpty()
        if (isApprovedCorpRow(map) && name.isNotEmpty()) return name
    }

    list.forEach { item ->
        val map = item.asCorpMap() ?: return@forEach
        val name = pickCorpDisplayName(map).orEmpty()
        if (name.isNotEmpty()) return name
    }

    return ""
}

private fun pickCorpDisplayName(value: Any?): String? {
    val map = value.asCorpMap() ?: return null

    corpNameKeys.forEach { key ->
        map[key].asCorpString().trim().takeIf { it.isNotEmpty() }?.let { return it }
    }

    corpObjectKeys.forEach { key ->
        pickCorpDisplayName(map[key])?.let { return it }
    }

    return null
}

private fun isApprovedCorpRow(value: Any?): Boolean {
    val map = value.asCorpMap() ?: return false
    // The first non-null of these status keys is the only one checked.
    val raw = map["status"]
        ?: map["corpStatus"]
        ?: map["authStatus"]
        ?: map["verifyStatus"]
        ?: map["auditStatus"]
    // Int.MIN_VALUE marks a value that is not numeric. Numbers, numeric strings and Booleans
    // approve only when they equal 1, so 2 gives false and "1" or true gives true. Text such as
    // "approved" falls through to the string check.
    val num = raw.asCorpInt(Int.MIN_VALUE)
    if (num != Int.MIN_VALUE) {
        return num == 1
    }
    return isApprovedCorpStatus(raw.asCorpString())
}

private fun String?.isPositiveCorpBind(): Boolean {
    // Lowercasing with Locale.US makes "TRUE" match on any device locale.
    return when (orEmpty().trim().lowercase(Locale.US)) {
        "1", "true", "已绑定", "已认证", "已通过", "认证通过", "认证成功", "是", "通过" -> true
        else -> false
    }
}

private fun isApprovedCorpStatus(value: String?): Boolean {
    return when (value.orEmpty().trim().lowercase(Locale.US)) {
        "1", "true", "approved", "passed", "success", "已认证", "已通过", "认证通过", "认证成功", "是", "通过" -> true
        else -> false
    }
}

private fun Any?.asCorpMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { entry -> entry.key.toString() to entry.value }
        is JSONObject -> keys().asSequence().associateWith { key -> opt(key) }
        is String -> runCatching { JSONObject(this).asCorpMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asCorpString(default: String = ""): String {
    return when (this) {
        // JSONObject.NULL is treated like null.
        null, JSONObject.NULL -> default
        is String -> this
        else -> toString()
    }
}

private fun Any?.asCorpInt(default: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}
