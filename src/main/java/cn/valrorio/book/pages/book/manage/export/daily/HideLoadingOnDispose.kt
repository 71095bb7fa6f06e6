/*
 * Hides the Uni loading indicator when it is returned as a Compose DisposableEffect's result and
 * that effect is disposed.
 */
package cn.valrorio.book.pages.book.manage.export.daily

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class HideLoadingOnDispose : DisposableEffectResult {
        override fun dispose() {
            Uni.hideLoading()
        }
    }
