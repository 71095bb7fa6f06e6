/*
 * Returns the auth service's Boolean for the one-click pre-login step, unchanged.
 */
package cn.valrorio.valrorio.pages.login

import cn.valrorio.common.services.authService

internal suspend fun loginPagePreLoginOneClick(): Boolean = authService.preLoginOneClick()
