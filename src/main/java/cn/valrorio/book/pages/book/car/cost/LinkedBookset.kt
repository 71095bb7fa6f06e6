/*
 * Fetches the linked bookset for the book id the state currently holds.
 */
package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.MutableState

suspend fun linkedBookset(bookIdDelegate: MutableState<Long>): CostLinkedBookset {
    return loadCostLinkedBookset(bookIdDelegate.value)
}
