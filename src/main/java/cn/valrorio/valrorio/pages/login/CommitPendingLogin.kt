/*
 * Delegates to authService to commit any pending login, returning its Boolean.
 */
package cn.valrorio.valrorio.pages.login

import cn.valrorio.common.services.authService

suspend fun commitPendingLogin(): Boolean {
    return authService.commitPendingLoginIfNeeded()
}
