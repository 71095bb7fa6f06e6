/*
 * Pairs an integer type code with the title text shown for it.
 */
package cn.valrorio.book.pages.book.fapiao.select

internal data class FapiaoTypeOption(
    val type: Int,
    val title: String,
)
