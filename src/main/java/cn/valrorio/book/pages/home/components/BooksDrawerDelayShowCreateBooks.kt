/*
 * Waits 220 ms, then turns the create-books flag on through setShowCreateBooks.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun delayShowCreateBooks(showCreateBooksDelegate: MutableState<Boolean>) {
    delay(220)
    setShowCreateBooks(showCreateBooksDelegate, true)
}
