/*
 * Pairs a default-constructed CorpRouteItem with untyped, nullable type and typeId values.
 */
package cn.valrorio.common.models

data class UcenterCorpPageParams(
    var corp: CorpRouteItem = CorpRouteItem(),
    var type: Any? = null,
    var typeId: Any? = null
)
