/*
 * Wraps a list of ZhiboAccount, defaulting to an empty list rather than null.
 */
package cn.valrorio.common.models

data class ZhiboAccountListResponse(
    var list: List<ZhiboAccount> = listOf()
)
