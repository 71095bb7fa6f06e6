/*
 * Immutable row with a name, optional money text and a selection flag.
 */
package cn.valrorio.book.pages.book.car.procedure

data class ProcedureMatItem(
    val name: String,
    val money: String = "",
    val selected: Boolean = false
)
