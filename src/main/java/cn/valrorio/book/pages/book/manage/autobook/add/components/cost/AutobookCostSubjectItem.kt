/*
 * Immutable, module-internal code and name pair; equality compares both strings.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

internal data class AutobookCostSubjectItem(val code : String="", val name : String="")
