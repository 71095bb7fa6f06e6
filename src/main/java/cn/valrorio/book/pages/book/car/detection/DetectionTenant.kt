/*
 * Decides whether a detection flow belongs to the zhongyunchuang tenant and sends it to that
 * tenant's pages. isZhongyunchuangDetection looks for a tenant marker at the top level of a
 * parameter map or under "data", and accepts string, number and boolean encodings.
 * withZhongyunchuangDetection writes both markers, so pages opened through zhongyunchuangNavigator
 * pass that check. detectionApi then chooses the endpoint from the resulting flag.
 */
package cn.valrorio.book.pages.book.car.detection

import cn.valrorio.common.services.userService

/**
 * Must stay lowercase, because asTenantString lowercases its input before comparing it with this
 * value.
 */
const val ZHONGYUNCHUANG_TENANT = "zhongyunchuang"
const val ZHONGYUNCHUANG_ROOT_ROUTE = "pages/book/car/zhongyunchuang/zhongyunchuang"
const val ZHONGYUNCHUANG_REPORT_HOME_ROUTE = "pages/book/car/zhongyunchuang/detection/detection-report/detection-report"
const val ZHONGYUNCHUANG_LINK_ROUTE = "pages/book/car/zhongyunchuang/link/link"
const val ZHONGYUNCHUANG_PROTOCOL_ROUTE =
    "pages/book/car/zhongyunchuang/detection/protocol/protocol"

/**
 * Checks the two top-level markers first, then the same keys in a nested "data" map. A missing or
 * non-map "data" gives false. For example, mapOf("data" to mapOf("isZhongyunchuang" to "1"))
 * returns true.
 */
fun Map<String, Any?>.isZhongyunchuangDetection(): Boolean {
    if (this["detectionTenant"].asTenantString() == ZHONGYUNCHUANG_TENANT) return true
    if (this["isZhongyunchuang"].asTenantBoolean()) return true
    val data = this["data"].asTenantMap()
    return data?.get("detectionTenant").asTenantString() == ZHONGYUNCHUANG_TENANT ||
        data?.get("isZhongyunchuang").asTenantBoolean()
}

/**
 * Returns a new map and leaves the receiver unchanged. It sets both markers and overwrites any
 * values already there, so either check in isZhongyunchuangDetection matches.
 */
fun Map<String, Any?>.withZhongyunchuangDetection(): MutableMap<String, Any?> {
    return toMutableMap().also {
        it["detectionTenant"] = ZHONGYUNCHUANG_TENANT
        it["isZhongyunchuang"] = true
    }
}

// Maps a standard detection route to its zhongyunchuang counterpart; other routes pass through unchanged.
fun zhongyunchuangDetectionRoute(route: String): String {
    // Matching ignores case and treats underscores as hyphens, so
    // "pages/book/car/detection/Sort/Sort" still maps. A route that matches nothing is returned
    // exactly as passed in, not normalized.
    return when (route.replace('_', '-').lowercase()) {
        "pages/book/car/detection/protocol/protocol" -> ZHONGYUNCHUANG_PROTOCOL_ROUTE
        "pages/book/car/detection/detection/detection" -> "pages/book/car/zhongyunchuang/detection/detection/detection"
        "pages/book/car/detection/items/items" -> "pages/book/car/zhongyunchuang/detection/items/items"
        "pages/book/car/detection/sort/sort" -> "pages/book/car/zhongyunchuang/detection/sort/sort"
        "pages/book/car/detection/details/details" -> "pages/book/car/zhongyunchuang/detection/details/details"
        "pages/book/car/detection/thirdparty/thirdparty" -> "pages/book/car/zhongyunchuang/detection/thirdparty/thirdparty"
        "pages/book/car/detection/detection-report/detection-report" -> "pages/book/car/zhongyunchuang/detection/detection-report/detection-report"
        "pages/book/car/detection/detection-report/report/report/report" -> "pages/book/car/zhongyunchuang/detection/detection-report/report/report"
        "pages/book/car/detection/compare/selector/selector" -> "pages/book/car/zhongyunchuang/detection/compare/selector/selector"
        "pages/book/car/detection/compare/compare/compare" -> "pages/book/car/zhongyunchuang/detection/compare/compare/compare"
        "pages/book/car/detection/compare/details/details" -> "pages/book/car/zhongyunchuang/detection/compare/details/details"
        else -> route
    }
}

/**
 * Each call remaps the route and adds the tenant markers to the parameters before it reaches
 * onNavigate.
 */
fun zhongyunchuangNavigator(
    onNavigate: (String, Map<String, Any?>) -> Unit,
): (String, Map<String, Any?>) -> Unit = { route, params ->
    onNavigate(zhongyunchuangDetectionRoute(route), params.withZhongyunchuangDetection())
}

/** The user the detection requests are sent for: the runtime user, else the logged-in one. */
fun currentUserId(): Long = userService.runtimeUserId?.takeIf { it > 0L } ?: userService.user.userId

/**
 * The zhongyunchuang endpoint when the flag is true, otherwise the default one.
 */
fun detectionApi(
    isZhongyunchuang: Boolean,
    defaultApi: String,
    zhongyunchuangApi: String,
): String = if (isZhongyunchuang) zhongyunchuangApi else defaultApi

/**
 * Trims and lowercases, so " ZhongYunChuang " equals the tenant constant. Null becomes empty text
 * and so never matches.
 */
private fun Any?.asTenantString(): String {
    return when (this) {
        is String -> trim().lowercase()
        null -> ""
        else -> toString().trim().lowercase()
    }
}

/**
 * Non-Boolean numbers are truncated by toInt, so 0.5 counts as false. Strings match a fixed set
 * after trimming and lowercasing. Null, maps and other types give false.
 */
private fun Any?.asTenantBoolean(): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase() in setOf("true", "1", "yes", "y", "是")
        else -> false
    }
}

/**
 * Only the Map type is checked at runtime, so a map with non-String keys still passes. Non-maps
 * give null.
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.asTenantMap(): Map<String, Any?>? = this as? Map<String, Any?>
