package cn.valrorio.user.pages.user.uinfo.phone

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

suspend fun fetchBindCode(numberState: MutableState<String>): Map<String, Any> {
    // Only the posted number is trimmed; the state value itself stays unchanged.
    return httpManager.post("user/check/phone", mapOf("phone" to numberState.value.trim()))
}
