/*
 * Mutable person record of userId, name and portrait strings, all empty by default.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

data class AutobookCostPerson(var userId : String="", var name : String="", var portrait : String="")
