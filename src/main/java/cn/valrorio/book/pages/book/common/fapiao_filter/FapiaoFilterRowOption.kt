/*
 * Immutable option that pairs a key and display name with a selected flag.
 */
package cn.valrorio.book.pages.book.common.fapiao_filter

internal data class FapiaoFilterRowOption(
    val key: String = "",
    val name: String = "",
    val selected: Boolean = false,
)
