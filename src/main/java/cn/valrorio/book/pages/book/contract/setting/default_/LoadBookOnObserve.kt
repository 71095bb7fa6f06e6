package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.runtime.MutableState

// Reloads the selected book when the lifecycle observer fires
private suspend fun loadBookOnObserve(selectBookContext: MutableState<SelectBookContext>) {
    // Passes the same state holder on, so the loaded result lands in the state the observer
    // shares.
    loadBook(selectBookContext)
}
