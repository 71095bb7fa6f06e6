package cn.valrorio.book.pages.book.manage.links

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

/**
 * Hides the loading indicator when the effect leaves the composition.
 */
public class HideLoadingOnDispose : DisposableEffectResult {
    /**
     * Runs once when the effect leaves the composition, so the loading indicator is cleared even
     * if the page closes mid-request.
     */
    override fun dispose() {
        Uni.hideLoading()
    }

}
