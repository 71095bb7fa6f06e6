package cn.valrorio.common.models

/**
 * Mutable holder for a nullable reason of any type, which defaults to null.
 */
data class UcenterUinfoLogoutDeletePageParams(var reason: Any? = null)
