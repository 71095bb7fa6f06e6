/*
 * Pairs one view field name with its matching modify field name.
 */
package cn.valrorio.book.pages.book.car.authority

data class ViewModifyDependency(val view: String, val modify: String)
