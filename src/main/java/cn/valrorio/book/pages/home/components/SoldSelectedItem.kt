/*
 * Pairs a selection type string with an optional value of any type.
 */
package cn.valrorio.book.pages.home.components

internal data class SoldSelectedItem(val type: String, val value: Any?)
