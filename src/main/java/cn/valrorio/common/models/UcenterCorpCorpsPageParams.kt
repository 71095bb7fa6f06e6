/*
 * Wraps a mutable list of CorpApiItem values that is empty by default.
 */
package cn.valrorio.common.models

data class UcenterCorpCorpsPageParams(
        var corps: List<CorpApiItem> = emptyList()
)
