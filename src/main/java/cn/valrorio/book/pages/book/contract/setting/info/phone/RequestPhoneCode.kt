/*
 * Posts the normalized phone to the code/get endpoint and returns the map that httpManager.post
 * produces.
 */
package cn.valrorio.book.pages.book.contract.setting.info.phone

import cn.valrorio.core.services.httpManager

internal suspend fun requestPhoneCode(normalizedPhone: String): Map<String, Any?> {
    return httpManager.post(
        "code/get",
        mapOf<String, Any?>("phone" to normalizedPhone)
    )
}
