/*
 * Pairs an integer type with a display name for one tab.
 */
package cn.valrorio.finance.pages.bookset.subjects.bind

data class BindTabItem(val type:Int,val name:String)
