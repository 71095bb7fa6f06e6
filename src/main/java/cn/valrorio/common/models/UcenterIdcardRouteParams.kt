/*
 * Mutable holder for a single vipFree flag, which defaults to false.
 */
package cn.valrorio.common.models

data class UcenterIdcardRouteParams(
    var vipFree: Boolean = false,
)
