/*
 * Fills the page's permission flags by running two suspending loaders one after the other, both
 * given the same bookId state holder.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi

import androidx.compose.runtime.MutableState

private suspend fun loadShenpiPermissions(
    bookId: MutableState<Long>,
    bookRole: MutableState<String>,
    uptAppr: MutableState<Boolean>,
    isManager: MutableState<Boolean>,
    isChuruManager: MutableState<Boolean>
) {
    loadBookContext(bookId, bookRole, uptAppr)
    getPermission(bookId, isManager, isChuruManager)
}
