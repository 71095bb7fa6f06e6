/*
 * Suspends while the auth service reopens its login page.
 */
package cn.valrorio.user.pages.user.uinfo.logout.delete

import cn.valrorio.common.services.getAuthService

internal suspend fun reopenLoginPageAfterLogout() {
    getAuthService().reopenLoginPage()
}
