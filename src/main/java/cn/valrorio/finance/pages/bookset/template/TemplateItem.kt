/*
 * Internal record of id, name and template string, each with a default.
 */
package cn.valrorio.finance.pages.bookset.template

internal data class TemplateItem(
    val id: Long = 0L,
    val name: String = "",
    val template: String = ""
)
