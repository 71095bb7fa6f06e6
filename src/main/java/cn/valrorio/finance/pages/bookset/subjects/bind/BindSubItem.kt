/*
 * Holds a row's display name plus an optional tip, empty by default.
 */
package cn.valrorio.finance.pages.bookset.subjects.bind

data class BindSubItem(val name:String,val tip:String = "")
