/*
 * Mutable holder for a list of FinanceInfo, which defaults to an empty list.
 */
package cn.valrorio.common.models

data class UcenterFinanceRouteParams(
    var list: List<FinanceInfo> = listOf()
)
