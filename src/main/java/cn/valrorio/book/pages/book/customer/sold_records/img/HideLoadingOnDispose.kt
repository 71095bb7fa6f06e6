package cn.valrorio.book.pages.book.customer.sold_records.img

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Hides the loading indicator when the effect leaves the composition.
class HideLoadingOnDispose(
    private val loadingDelegate: MutableState<Boolean>
) : DisposableEffectResult {
    /**
     * Runs when the effect is disposed, so leaving the screen mid-upload still clears the spinner.
     */
    override fun dispose() {
        hideLoading(loadingDelegate)
    }
}
