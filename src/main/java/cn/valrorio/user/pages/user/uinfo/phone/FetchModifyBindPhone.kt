/*
 * Posts the new bound phone with a code for the current user.
 */
package cn.valrorio.user.pages.user.uinfo.phone

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun fetchModifyBindPhone(nextPhone: String, code: String): Map<String, Any> {
    // Only code is trimmed; nextPhone is sent as given.
    return httpManager.post("user/modify/phone?", mapOf("userId" to userService.user.userId, "phone" to nextPhone, "code" to code.trim()))
}
