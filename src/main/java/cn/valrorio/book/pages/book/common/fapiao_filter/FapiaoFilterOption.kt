/*
 * One named filter choice and whether it is checked; by default the name is empty and it is
 * unchecked.
 */
package cn.valrorio.book.pages.book.common.fapiao_filter

internal data class FapiaoFilterOption(
    val name: String = "",
    val selected: Boolean = false,
)
