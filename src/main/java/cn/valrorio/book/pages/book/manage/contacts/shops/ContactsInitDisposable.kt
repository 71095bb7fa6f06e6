/*
 * On disposal, removes the refreshEventId listener from contacts.init and hides the loading
 * indicator, so neither outlives the effect.
 */
package cn.valrorio.book.pages.book.manage.contacts.shops

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

class ContactsInitDisposable(private val refreshEventId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("contacts.init", refreshEventId)
        Uni.hideLoading()
    }
}
