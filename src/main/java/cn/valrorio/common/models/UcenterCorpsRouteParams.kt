/*
 * Wraps a mutable list of Corp values that is empty when none is passed.
 */
package cn.valrorio.common.models

data class UcenterCorpsRouteParams(
        var corps: List<Corp> = emptyList()
)
