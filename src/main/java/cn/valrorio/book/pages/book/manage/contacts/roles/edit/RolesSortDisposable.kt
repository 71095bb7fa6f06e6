/*
 * Effect cleanup that, on disposal, unsubscribes its id from the roles.sort-item event and then
 * hides the loading indicator.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.edit

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

private class RolesSortDisposable(
  private val subscriptionId: String,
) : DisposableEffectResult {
  override fun dispose() {
    EventUtil.off("roles.sort-item", subscriptionId)
    Uni.hideLoading()
  }
}
