/*
 * Wraps three HTTP calls for the signed-in user: a coin balance, a record query by plate, engine
 * number and VIN, and a paged history of past queries. Each method reads the runtime user id first
 * and does not send a request when the id is zero or below. Otherwise it posts a map, casts the
 * reply to a map and reads it through BreakRulesParser. A non-200 code gives a failed result with
 * a message, and any exception is logged and turned into a network-error result instead of being
 * rethrown.
 */
package cn.valrorio.discover.services

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

/**
 * Private constructor: get the single instance through getInstance or the top-level
 * breakRulesService value.
 */
class BreakRulesService private constructor() {

    private val logger = Logger("BreakRulesService")

    suspend fun getCoinBalance(): BreakRulesCoinResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) {
            return BreakRulesCoinResult(false, message = "请先登录")
        }
        return try {
            val response = httpManager.post(
                "coin/getCoin",
                mapOf("userId" to userId)
            ) as Map<String, Any?>
            // Only code 200 counts as success, and the balance is the data field read as an int by
            // the parser.
            if (BreakRulesParser.responseCode(response) == 200) {
                BreakRulesCoinResult(true, balance = BreakRulesParser.int(response["data"]))
            } else {
                BreakRulesCoinResult(
                    false,
                    message = BreakRulesParser.responseMessage(response, "积分查询失败"),
                )
            }
        } catch (error: Exception) {
            logger.error("[BreakRulesService] get coin balance error", error.message ?: "")
            BreakRulesCoinResult(false, message = "网络异常，请稍后再试")
        }
    }

    /**
     * Success needs two checks: the outer reply code, then a code inside the data record. For
     * example, an outer 200 whose data carries code 500 still fails and takes its message from the
     * inner record.
     */
    suspend fun query(request: BreakRulesQueryRequest): BreakRulesQueryResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) {
            return BreakRulesQueryResult(false, message = "请先登录")
        }
        return try {
            val response = httpManager.post(
                "car/query/breakRules2",
                mapOf(
                    "userId" to userId,
                    "lstype" to request.licenseType,
                    "engineno" to request.engineNumber,
                    "frameno" to request.vin,
                    "lsprefix" to request.licensePrefix,
                    "lsnum" to request.licenseNumber,
                    "token" to "",
                ),
            ) as Map<String, Any?>

            if (BreakRulesParser.responseCode(response) != 200) {
                return BreakRulesQueryResult(
                    false,
                    message = BreakRulesParser.responseMessage(response, "查询失败"),
                )
            }

            // When the parser yields no record for data, the query fails with a result-error
            // message instead of throwing.
            val detail = BreakRulesParser.record(response["data"])
                ?: return BreakRulesQueryResult(false, message = "查询结果异常")
            if (BreakRulesParser.responseCode(detail) != 200) {
                return BreakRulesQueryResult(
                    false,
                    message = BreakRulesParser.responseMessage(detail, "查询失败"),
                )
            }
            BreakRulesQueryResult(true, detail.toBreakRulesResult())
        } catch (error: Exception) {
            logger.error("[BreakRulesService] query break rules error", error.message ?: "")
            BreakRulesQueryResult(false, message = "网络异常，请稍后再试")
        }
    }

    suspend fun getHistory(
        search: String,
        currentPage: Int,
        pageSize: Int,
    ): BreakRulesHistoryResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) {
            return BreakRulesHistoryResult(false, message = "请先登录")
        }
        return try {
            // Page number and size are clamped to at least 1 before sending, so page 0 or size -5
            // is sent as 1. The search text is trimmed.
            val response = httpManager.post(
                "car/get/breakruleRecords",
                mapOf(
                    "userId" to userId,
                    "search" to search.trim(),
                    "currentPage" to currentPage.coerceAtLeast(1),
                    "pageSize" to pageSize.coerceAtLeast(1),
                ),
            ) as Map<String, Any?>

            val responseCode = BreakRulesParser.responseCode(response)
            if (responseCode != 200) {
                return BreakRulesHistoryResult(
                    false,
                    message = BreakRulesParser.responseMessage(response, "查询记录获取失败"),
                )
            }

            // Missing data or pageInfo becomes an empty map, so the call still succeeds with
            // whatever list the parser yields. The last-page flag uses the unclamped pageSize
            // argument.
            val data = BreakRulesParser.record(response["data"]) ?: emptyMap()
            val records = BreakRulesParser.historyRecords(data["list"])
            val pageInfo = BreakRulesParser.record(data["pageInfo"]) ?: emptyMap()
            val isLastPage = BreakRulesParser.isLastPage(pageInfo, records.size, pageSize)
            BreakRulesHistoryResult(true, records = records, isLastPage = isLastPage)
        } catch (error: Exception) {
            logger.error("[BreakRulesService] get history error", error.message ?: "")
            BreakRulesHistoryResult(false, message = "网络异常，请稍后再试")
        }
    }

    companion object {
        /**
         * Volatile plus the synchronized re-check in getInstance gives double-checked locking, so
         * concurrent first calls create one instance.
         */
        @Volatile
        private var instance: BreakRulesService? = null

        fun getInstance(): BreakRulesService {
            return instance ?: synchronized(this) {
                instance ?: BreakRulesService().also { instance = it }
            }
        }
    }
}
