/*
 * Reads the book id and show-balance states once and passes their values, with the details flag,
 * to the balance-visibility loader.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState

internal suspend fun saleShowBalanceDeferred(
    bookDetails: Boolean,
    bookIdState: MutableState<Long>,
    showBalanceState: MutableState<Boolean>
): Boolean {
    return loadSaleShowBalance(
        bookIdState.value,
        bookDetails,
        showBalanceState.value
    )
}
