/*
 * When the disposable effect leaves composition or restarts, dispose calls Uni.hideLoading.
 */
package cn.valrorio.discover.pages.discover.books.contacts

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class ContactsScreenDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
