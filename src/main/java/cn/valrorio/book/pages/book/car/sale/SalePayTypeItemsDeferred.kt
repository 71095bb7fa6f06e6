/*
 * Loads the sale pay account items for the book id the state currently holds.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState

internal suspend fun salePayTypeItemsDeferred(
    bookIdState: MutableState<Long>
): List<SalePayAccountItem> {
    return loadSalePayTypeItems(bookIdState.value)
}
