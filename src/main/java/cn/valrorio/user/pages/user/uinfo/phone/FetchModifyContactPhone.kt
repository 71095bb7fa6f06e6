/*
 * Posts the new contact phone with a code for the current user.
 */
package cn.valrorio.user.pages.user.uinfo.phone

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun fetchModifyContactPhone(nextPhone: String, code: String): Map<String, Any> {
    // userId is read from userService at call time; only code is trimmed.
    return httpManager.post("user/modify/contactPhone?", mapOf("userId" to userService.user.userId, "phone" to nextPhone, "code" to code.trim()))
}
