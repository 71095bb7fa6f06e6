/*
 * Posts the user id, normalized phone and normalized code to the contract phone-modification
 * endpoint and returns the map that httpManager.post yields.
 */
package cn.valrorio.book.pages.book.contract.setting.info.phone

import cn.valrorio.core.services.httpManager

internal suspend fun requestModifyPhone(
    userId: Long,
    normalizedPhone: String,
    normalizedCode: String
): Map<String, Any?> {
    return httpManager.post(
        "contract/modify/phone?",
        mapOf<String, Any?>("userId" to userId, "phone" to normalizedPhone, "code" to normalizedCode)
    )
}
