/*
 * Loads tips by delegating to getTips with the book and tab state.
 */
package cn.valrorio.book.pages.book.contract.contract

import androidx.compose.runtime.MutableState

internal suspend fun loadTips(
    book: MutableState<ContractBookContext>,
    tabs: MutableState<List<ContractTabItem>>,
) {
    getTips(book, tabs)
}
