/*
 * Names three load modes: NORMAL, REFRESH and DIALOG.
 */
package cn.valrorio.book.pages.book.daily.bills

internal enum class LoadMode { NORMAL, REFRESH, DIALOG }
