/*
 * Pairs a tag type with its selected texts, both empty by default.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

data class ComplexSelectedTagItem(
    val type: String = "",
    val texts: List<String> = emptyList()
)
