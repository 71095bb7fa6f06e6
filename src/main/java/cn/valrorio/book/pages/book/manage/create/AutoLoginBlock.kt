/*
 * Wraps the auth service's auto-login call as a suspend block that returns its result.
 */
package cn.valrorio.book.pages.book.manage.create

import cn.valrorio.common.services.AutoLoginResult
import cn.valrorio.common.services.authService
import kotlinx.coroutines.CoroutineScope

internal fun autoLoginBlock(): suspend CoroutineScope.() -> AutoLoginResult =
    {
        authService.autoLogin()
    }
