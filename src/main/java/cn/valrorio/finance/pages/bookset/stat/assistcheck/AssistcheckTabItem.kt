/*
 * Names one tab by an untyped id and a type string, both empty by default.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

internal data class AssistcheckTabItem(val id: Any? = "", val type: String = "")
