/*
 * Submits the mobile number and code, read through loginPageMobile and loginPageCode, to the auth
 * service and returns its AuthResult.
 */
package cn.valrorio.valrorio.pages.login

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.AuthResult
import cn.valrorio.common.services.authService

internal suspend fun loginPageSubmitLoginResult(
    resetPwd: Boolean,
    mobile: MutableState<String>,
    code: MutableState<String>
): AuthResult = if (resetPwd) {
    // When resetPwd is true, resetPassword gets the same two arguments that login gets otherwise.
    authService.resetPassword(loginPageMobile(mobile), loginPageCode(code))
} else {
    authService.login(loginPageMobile(mobile), loginPageCode(code))
}
