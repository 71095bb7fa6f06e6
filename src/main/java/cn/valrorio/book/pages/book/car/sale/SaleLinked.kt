/*
 * Loads the linked book set for the book id the state currently holds.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState

internal suspend fun saleLinked(
    bookIdState: MutableState<Long>
): SaleLinkedBookset {
    return loadSaleLinkedBookset(bookIdState.value)
}
