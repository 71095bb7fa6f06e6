/*
 * Disposable effect result that hides the shared loading indicator when its effect leaves
 * composition or restarts after its keys change.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.files

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

private class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
