package cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Applies the loading flag and bumps the version so observers see every change
private fun updateLoadingState(
    show: Boolean,
    loading: MutableState<Boolean>,
    loadingVersion: MutableIntState
) {
    loading.value = show
    // Bumped even when the flag is unchanged, so a repeated show or hide still reaches observers.
    loadingVersion.intValue = loadingVersion.intValue + 1
}
