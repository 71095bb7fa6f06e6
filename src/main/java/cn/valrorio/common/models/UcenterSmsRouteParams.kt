package cn.valrorio.common.models

/**
 * Mutable holder for an integer target and a Long targetId, both zero by default.
 */
data class UcenterSmsRouteParams(var target: Int = 0, var targetId: Long = 0)
