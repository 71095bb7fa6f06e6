/*
 * Sends a code to the number loginPageMobile takes from the mobile state, returning the service's
 * result.
 */
package cn.valrorio.valrorio.pages.login

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.SendCodeResult
import cn.valrorio.common.services.authService

internal suspend fun loginPageSendCode(mobile: MutableState<String>): SendCodeResult = authService.sendCode(loginPageMobile(mobile))
