package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.runtime.MutableState

// Reloads the selected book when the lifecycle observer fires
private suspend fun loadBookOnObserve(selectBookContext: MutableState<SelectBookContext>) {
    // Writes the loaded result into the state holder the observer shares.
    loadBook { selectBookContext.value = it }
}
