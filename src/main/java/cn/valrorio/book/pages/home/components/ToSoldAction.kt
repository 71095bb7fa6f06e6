/*
 * Holds a no-argument callback that calls toSold when invoked.
 */
package cn.valrorio.book.pages.home.components

internal val toSoldAction: () -> Unit = { toSold() }
