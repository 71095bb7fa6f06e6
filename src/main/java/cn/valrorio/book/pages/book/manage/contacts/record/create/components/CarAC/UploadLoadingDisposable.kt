/*
 * DisposableEffect result that hides the loading overlay once the effect leaves composition.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.CarAC

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

internal class UploadLoadingDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
