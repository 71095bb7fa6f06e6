/*
 * Suspends while authService reports whether biometric support is available.
 */
package cn.valrorio.valrorio.pages.login

import cn.valrorio.common.services.authService

suspend fun checkSupportBiometric(): Boolean {
    return authService.checkBiometricSupport()
}
