/*
 * Wraps handleSoldSearch as an event callback bound to the page state.
 */
package cn.valrorio.book.pages.home

fun soldSearchListener(state: BookPageState): (Any?) -> Unit = { payload ->

	handleSoldSearch(state, payload)
}
