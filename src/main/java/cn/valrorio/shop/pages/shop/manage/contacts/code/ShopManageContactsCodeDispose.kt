/*
 * Returned from a DisposableEffect so that Uni.hideLoading runs when the effect leaves composition
 * or restarts on key changes.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.code

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class ShopManageContactsCodeDispose : DisposableEffectResult {

    override fun dispose() {
        Uni.hideLoading()
    }
}
