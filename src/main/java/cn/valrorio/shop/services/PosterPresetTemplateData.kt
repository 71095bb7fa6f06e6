/*
 * Pairs an optional poster size with string-keyed values, both empty by default.
 */
package cn.valrorio.shop.services

data class PosterPresetTemplateData(
    val size: PosterTemplateSize? = null,
    val values: Map<String, Any> = emptyMap(),
)
