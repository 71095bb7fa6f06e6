/*
 * Returns the auth service's Boolean from committing a pending login, when one is needed.
 */
package cn.valrorio.valrorio.pages.login

import cn.valrorio.common.services.authService

internal suspend fun loginPageCommitPendingLogin(): Boolean = authService.commitPendingLoginIfNeeded()
