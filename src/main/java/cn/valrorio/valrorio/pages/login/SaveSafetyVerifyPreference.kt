/*
 * Reads three Compose states and saves them through authService as the user's safety-verify
 * preference.
 */
package cn.valrorio.valrorio.pages.login

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.authService

suspend fun saveSafetyVerifyPreference(
    verifyUserId: MutableState<Long>,
    commandEnabled: MutableState<Boolean>,
    verifyPassword: MutableState<String>
) {
    authService.saveSafetyVerifyPreference(
        userId = verifyUserId.value,
        commandEnabled = commandEnabled.value,
        password = verifyPassword.value,
        fingerEnabled = false
    )
}
