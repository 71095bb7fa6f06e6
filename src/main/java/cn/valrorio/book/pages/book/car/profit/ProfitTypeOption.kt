/*
 * Holds one selectable option: an integer index paired with a name.
 */
package cn.valrorio.book.pages.book.car.profit

data class ProfitTypeOption(val index: Int, val name: String)
