/*
 * Names three load modes for the daily bill detail page.
 */
package cn.valrorio.book.pages.book.daily.details

enum class LoadMode { NORMAL, REFRESH, DIALOG }
