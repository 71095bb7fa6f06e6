/*
 * Posts the phone number, trimmed of surrounding whitespace, to code/get and returns httpManager's
 * response map unchanged.
 */
package cn.valrorio.user.pages.user.uinfo.phone

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

suspend fun contactCodeResponse(number: String): Map<String, Any?> {
    return httpManager.post(
        "code/get",
        mapOf("phone" to number.trim()),
    )
}
