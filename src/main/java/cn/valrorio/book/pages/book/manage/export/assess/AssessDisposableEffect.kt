/*
 * Serves as a Compose DisposableEffect result whose disposal calls Uni.hideLoading.
 */
package cn.valrorio.book.pages.book.manage.export.assess

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class AssessDisposableEffect : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
