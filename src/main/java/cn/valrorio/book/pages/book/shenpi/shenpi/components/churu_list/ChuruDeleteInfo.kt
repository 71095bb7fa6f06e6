/*
 * Carries a name and a date as strings; both have defaults, so a no-argument instance can be
 * built.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

internal data class ChuruDeleteInfo(
    val name: String = "",
    val date: String = "",
)
