/*
 * Compose effect cleanup that hides the loading indicator and then the keyboard when disposed.
 */
package cn.valrorio.shop.pages.shop.manage.address.address

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class AddressDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        Uni.hideKeyboard()
    }
}
