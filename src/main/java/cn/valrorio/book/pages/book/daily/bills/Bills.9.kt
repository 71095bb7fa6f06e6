package cn.valrorio.book.pages.book.daily.bills

import cn.valrorio.common.models.ApprovalInfo

private fun ApprovalInfo.toRouteMap(): Map<String, Any?> = mapOf("status" to status, "recheck" to recheck)

private fun Long?.orZero(): Long = this ?: 0L

/**
 * Null yields defaultValue; any non-String value falls back to toString().
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) { is String -> this; null -> defaultValue; else -> toString() }
