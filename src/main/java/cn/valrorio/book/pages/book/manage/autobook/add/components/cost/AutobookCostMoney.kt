/*
 * Mutable pair of strings in which name defaults to "0" and value starts empty.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

data class AutobookCostMoney(var name : String="0", var value : String="")
