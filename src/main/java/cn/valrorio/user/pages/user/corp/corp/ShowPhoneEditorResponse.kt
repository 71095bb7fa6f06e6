/*
 * Posts the new phone to contract/modify/phone/v2, sending typeId under the key "bookId", and
 * returns the response map unchanged.
 */
package cn.valrorio.user.pages.user.corp.corp

import cn.valrorio.core.services.httpManager

// ==================== 修改手机号相关 ====================
internal suspend fun showPhoneEditorResponse(userId: Long, typeId: Long, phone: String): Map<String, Any?> {
    return httpManager.post(
        "contract/modify/phone/v2", mapOf(
            "userId" to userId,
            "bookId" to typeId,
            "phone" to phone
        )
    )
}
