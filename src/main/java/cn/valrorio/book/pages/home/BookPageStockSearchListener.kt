/*
 * Wraps handleStockSearch as an event callback bound to the page state.
 */
package cn.valrorio.book.pages.home

fun stockSearchListener(state: BookPageState): (Any?) -> Unit = { payload ->

	handleStockSearch(state, payload)
}
