/*
 * Bundles one company record with two untyped values, type and typeId.
 */
package cn.valrorio.common.models

/**
 * corp is non-null and defaults to a new empty CorpRouteItem.
 */
data class CorpRouteParams(
    var corp:CorpRouteItem = CorpRouteItem(),
    var type:Any? = null,
    var typeId:Any? = null
)
