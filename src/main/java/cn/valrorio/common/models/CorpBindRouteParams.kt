/*
 * Carries one company name for a route, empty by default.
 */
package cn.valrorio.common.models

data class CorpBindRouteParams(
    var corpName: String = "",
)
