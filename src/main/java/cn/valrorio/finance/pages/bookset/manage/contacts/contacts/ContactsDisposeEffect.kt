/*
 * On disposal, passes membersInitId with "bmembers.init" and contactsInitId with "bcontacts.init"
 * to EventUtil.off, then calls Uni.hideLoading.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

class ContactsDisposeEffect(
    private val membersInitId: String,
    private val contactsInitId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("bmembers.init", membersInitId)
        EventUtil.off("bcontacts.init", contactsInitId)
        Uni.hideLoading()
    }
}
