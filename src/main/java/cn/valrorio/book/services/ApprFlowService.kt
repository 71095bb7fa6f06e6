/*
 * Decides whether the current user may approve in a book. It fetches the book's approval flows
 * over HTTP and looks for the user among the persons of any checked level. One shared instance
 * comes from getInstance.
 */
package cn.valrorio.book.services

import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

class ApprFlowService private constructor() {

    private val logger = Logger("ApprFlowService")

    /**
     * 获取审批权限
     */
    suspend fun getApprAuth(bookId: Long? = null): Boolean {
        val userId = getUserService().user.userId
        // A missing or non-positive id, such as 0 or -1, falls back to the current book's id.
        val resolvedBookId = if (bookId == null || bookId <= 0) {
            getBookService().bookId
        } else {
            bookId
        }

        // Without a valid user and book, no request is sent and the answer is false.
        if (userId <= 0 || resolvedBookId <= 0) {
            return false
        }

        return try {
            val response = getHttpManager().post<Map<String, Any?>>(
                url = "apprflow/getFlows",
                data = mapOf(
                    "userId" to userId,
                    "bookId" to resolvedBookId,
                ),
            )

            if (response.responseCode() != 200) {
                false
            } else {
                // Levels without check set are ignored, even when the user is listed in them.
                response.listValue("data").map { it.toApprFlowItem() }.any { item ->
                    item.levels().any { level ->
                        level.check && level.persons.any { it.userId == userId }
                    }
                }
            }
        } catch (error: Exception) {
            // Any exception is logged and treated as having no approval rights.
            logger.warn("[ApprFlowService] getApprAuth error", error.message)
            false
        }
    }

    companion object {
        @Volatile
        private var instance: ApprFlowService? = null

        fun getInstance(): ApprFlowService {
            // The volatile field lets callers skip the lock once the instance has been created.
            return instance ?: synchronized(this) {
                instance ?: ApprFlowService().also { instance = it }
            }
        }
    }
}
