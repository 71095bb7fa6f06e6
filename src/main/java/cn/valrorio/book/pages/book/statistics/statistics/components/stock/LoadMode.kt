/*
 * Declares a three-constant enum whose ordinals run NORMAL 0, REFRESH 1, DIALOG 2.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

enum class LoadMode { NORMAL, REFRESH, DIALOG }
