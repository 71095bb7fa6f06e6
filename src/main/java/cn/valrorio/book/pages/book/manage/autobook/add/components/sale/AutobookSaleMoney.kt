/*
 * Holds a mutable name and value pair, where name starts as the string "0".
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

data class AutobookSaleMoney(var name: String = "0", var value: String = "")
