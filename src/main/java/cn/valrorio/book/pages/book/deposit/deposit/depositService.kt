package cn.valrorio.book.pages.book.deposit.deposit

import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager

/**
 * 押金列表 Service
 * 职责：处理网络请求和数据映射
 */
internal object depositService {

    /**
     * 获取押金列表
     * @param bookId 账簿 ID
     * @param page 页码
     * @param pageSize 每页条数
     * @return DepositListResult 解析后的结果
     */
    suspend fun getDepositList(bookId: Long, page: Int, pageSize: Int): DepositListResult {
        val userId = getUserService().getUser().userId
        // bookId 或 userId 非正时不放行
        if (bookId <= 0 || userId <= 0) {
            return DepositListResult(status = -1, msg = "账本参数异常")
        }
        return try {
            val response = getHttpManager().post<Map<String, Any?>>(
                "accountBook/get/deposits",
                mapOf(
                    "userId"      to userId,
                    "bookId"      to bookId,
                    "currentPage" to page,
                    "pageSize"    to pageSize,
                )
            )
            // pageSize is passed on to the mapper along with the raw response map.
            response.toDepositListResult(pageSize)
        } catch (e: Exception) {
            // Only the exception message is logged. The caller gets status -1 with a generic network
            // message, so it never has to handle a thrown error.
            depositLogger.error("[DepositPage] getDepositList error", e.message)
            DepositListResult(status = -1, msg = "网络异常，请稍候再试")
        }
    }

    /**
     * 标记押金为已读
     * 调用 POST accountBook/read/deposit，body: {userId, id}
     * @param orderId 押金记录 ID
     */
    suspend fun markRead(orderId: Long): Boolean {
        val userId = getUserService().getUser().userId
        // Same guard as the list call. A non-positive id or user means no request is sent.
        if (orderId <= 0 || userId <= 0) return false
        return try {
            getHttpManager().post<Map<String, Any?>>(
                "accountBook/read/deposit",
                mapOf("userId" to userId, "id" to orderId)
            )
            // Any response that does not throw counts as success. The response body is not
            // inspected.
            true
        } catch (e: Exception) {
            depositLogger.error("[DepositPage] markRead error", e.message)
            false
        }
    }

}
