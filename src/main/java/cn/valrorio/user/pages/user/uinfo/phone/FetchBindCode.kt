package cn.valrorio.user.pages.user.uinfo.phone

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

suspend fun fetchBindCode(number: String): Map<String, Any> {
    // Only the posted number is trimmed; the page value itself stays unchanged.
    return httpManager.post("user/check/phone", mapOf("phone" to number.trim()))
}
