/*
 * One number option as prefix, suffix and number text; prefix defaults to a dash.
 */
package cn.valrorio.shop.pages.shop.manage.number

internal data class NumberOption(
    val prefix: String = "-",
    val suffix: String = "",
    val num: String = ""
)
