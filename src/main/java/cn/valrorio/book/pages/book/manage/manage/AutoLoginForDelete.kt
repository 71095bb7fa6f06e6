/*
 * Runs the shared auto-login through authService and returns its AutoLoginResult unchanged.
 */
package cn.valrorio.book.pages.book.manage.manage

import cn.valrorio.common.services.AutoLoginResult
import cn.valrorio.common.services.authService

private suspend fun autoLoginForDelete(): AutoLoginResult {
  return authService.autoLogin()
}
