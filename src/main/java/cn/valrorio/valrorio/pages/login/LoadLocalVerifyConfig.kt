/*
 * Takes the current values of two Compose states and asks authService for the local login
 * safety-verify config that matches that password and user id.
 */
package cn.valrorio.valrorio.pages.login

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.SafetyVerifyConfig
import cn.valrorio.common.services.authService

suspend fun loadLocalVerifyConfig(
    verifyPassword: MutableState<String>,
    verifyUserId: MutableState<Long>
): SafetyVerifyConfig {
    return authService.getLocalLoginSafetyVerifyConfig(
        commandPassword = verifyPassword.value,
        verifyUserId = verifyUserId.value
    )
}
