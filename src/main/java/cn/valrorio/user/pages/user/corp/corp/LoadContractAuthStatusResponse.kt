/*
 * Queries company/get/authStatus for the contract authorization status of the shown corp under the
 * given bookId. The corp's registerNumber is sent as "num" and its name as "name", both read as
 * text.
 */
package cn.valrorio.user.pages.user.corp.corp

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager
import cn.valrorio.user.pages.user.asTextValue

// ==================== 合同授权相关 ====================
internal suspend fun loadContractAuthStatusResponse(
    userId: Long,
    bookId: Long,
    corpDelegate: MutableState<Map<String, Any?>>
): Map<String, Any?> {
    return httpManager.post(
        "company/get/authStatus", mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "num" to corpDelegate.value["registerNumber"].asTextValue(),
            "name" to corpDelegate.value["name"].asTextValue()
        )
    )
}
