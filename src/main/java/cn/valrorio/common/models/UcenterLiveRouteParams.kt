/*
 * Mutable holder for an index, a list of ZhiboAccount and two separate ZhiboParam values, each
 * with a default.
 */
package cn.valrorio.common.models

data class UcenterLiveRouteParams(
    var index: Int = 0,
    var list: List<ZhiboAccount> = listOf(),
    var dyParam: ZhiboParam = ZhiboParam(),
    var ksParam: ZhiboParam = ZhiboParam(),
)
