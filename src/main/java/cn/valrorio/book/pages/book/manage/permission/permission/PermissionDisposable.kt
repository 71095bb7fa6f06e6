/*
 * When the Compose effect is disposed, unregisters three EventUtil listeners using their stored
 * ids.
 */
package cn.valrorio.book.pages.book.manage.permission.permission

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

class PermissionDisposable(
  private val roleEventId: String,
  private val contactsInitId: String,
  private val bookContactsInitId: String
) : DisposableEffectResult {
  override fun dispose() {
    EventUtil.off("contact-info.role", roleEventId)
    EventUtil.off("contacts.init", contactsInitId)
    EventUtil.off("bcontacts.init", bookContactsInitId)
    // Also hides any Uni loading indicator still showing when the page goes away.
    Uni.hideLoading()
  }
}
