package cn.valrorio.payment.services

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.HttpRequestGuardOptions
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.payment.models.DyAuthActionResult
import cn.valrorio.payment.models.DyInfoForm
import cn.valrorio.payment.models.DyInfoSubmitResult
import cn.valrorio.payment.models.SmsItem
import cn.valrorio.payment.models.asInt
import cn.valrorio.payment.models.asMapList
import cn.valrorio.payment.models.asText

/**
 * Suspending requests for DY account authorization (check, unbind, delete, apply)
 * and the SMS purchase queries for items, counts and omits.
 */
class PaymentService {

    private val logger = Logger("PaymentService")

    suspend fun checkDyAddAuth(): DyAuthActionResult {
        val userId = userService.getRuntimeUserId()
        // Non-positive ids stop the call before any request, and the caller gets a result whose
        // success is left at its default.
        if (userId <= 0) {
            return DyAuthActionResult(message = "用户信息异常，请重新登录")
        }

        return try {
            val body = httpManager.post(
                url = "zhiboAuth/check/addAuth",
                body = mapOf("userId" to userId)
            )

            // Success rests only on the response code being 200; the message is passed through
            // either way, so a failed call can still carry the server's text.
            val success = responseCode(body) == 200
            // A blank or missing "msg" falls back to a fixed failure text, even when the call
            // succeeded.
            val message = body["msg"].asText().ifBlank { "操作失败" }
            DyAuthActionResult(success = success, message = message)
        } catch (exception: Exception) {
            logger.error("[PaymentService] checkDyAddAuth error", exception.message)
            DyAuthActionResult(message = "网络异常，请稍后再试")
        }
    }

    suspend fun unbindDyAccount(id: Long): DyAuthActionResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) {
            return DyAuthActionResult(message = "用户信息异常，请重新登录")
        }

        return try {
            val body = httpManager.post(
                url = "zhiboAuth/unbind/dyAccount",
                body = mapOf(
                    "userId" to userId,
                    "id" to id
                )
            )

            val success = responseCode(body) == 200
            val message = body["msg"].asText().ifBlank { "解绑失败" }
            DyAuthActionResult(success = success, message = message)
        } catch (exception: Exception) {
            logger.error("[PaymentService] unbindDyAccount error", exception.message)
            DyAuthActionResult(message = "网络异常，请稍后再试")
        }
    }

    suspend fun deleteDyAccount(id: Long): DyAuthActionResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) {
            return DyAuthActionResult(message = "用户信息异常，请重新登录")
        }

        return try {
            val body = httpManager.post(
                url = "zhiboAuth/del/dyAccount",
                body = mapOf(
                    "userId" to userId,
                    "id" to id
                )
            )

            val success = responseCode(body) == 200
            val message = body["msg"].asText().ifBlank { "删除失败" }
            DyAuthActionResult(success = success, message = message)
        } catch (exception: Exception) {
            logger.error("[PaymentService] deleteDyAccount error", exception.message)
            DyAuthActionResult(message = "网络异常，请稍后再试")
        }
    }

    suspend fun applyDyAccount(info: DyInfoForm): DyInfoSubmitResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) {
            return DyInfoSubmitResult(message = "用户信息异常，请重新登录")
        }

        return try {
            val body = httpManager.post(
                url = "zhiboAuth/apply/dyAccount",
                body = info.toRequestMap(userId)
            )

            val success = responseCode(body) == 200
            val message = body["msg"].asText().ifBlank { "提交失败" }
            DyInfoSubmitResult(success = success, message = message)
        } catch (exception: Exception) {
            logger.error("[PaymentService] applyDyAccount error", exception.message)
            DyInfoSubmitResult(message = "网络异常，请稍后再试")
        }
    }

    suspend fun getSmsItems(userId: Long = 0L): List<SmsItem> {
        // Takes the first positive id in this order: the explicit argument, then the stored user's
        // id, then the runtime id. With userId = 0 and a stored id of 42, the request goes for
        // user 42.
        val targetUserId = firstPositiveLong(
            userId,
            userService.getUser().userId,
            userService.getRuntimeUserId()
        )
        // Zero means none of the three candidates was positive, so no request is sent and the list
        // is empty.
        if (targetUserId == 0L) return emptyList()

        return try {
            val body = httpManager.post(
                url = "smsBuy/get/items",
                body = mapOf("userId" to targetUserId),
                options = HttpRequestGuardOptions(guardClientRequest = true)
            )
            // Items are built from whatever list sits under "data", and the response code is never
            // checked, unlike the count and omit queries.
            val rawItems = asMapList(body["data"])
            rawItems
                .map { SmsItem(it) }
        } catch (exception: Exception) {
            // Failures here are swallowed without logging, so a network error and a user with no
            // items both give an empty list.
            emptyList()
        }
    }

    suspend fun getSmsCount(targetUserId: Long): Int {
        // Non-positive targets return zero without a request, so this never queries the server for
        // an unknown user.
        if (targetUserId <= 0L) return 0

        return try {
            val body = httpManager.post(
                url = "smsBuy/get/count",
                body = mapOf("userId" to targetUserId),
                options = HttpRequestGuardOptions(guardClientRequest = true)
            )
            // Any code other than 200 reads as zero, so callers cannot tell "no messages left"
            // from a rejected request.
            if (responseCode(body) == 200) {
                body["data"].asInt()
            } else {
                0
            }
        } catch (exception: Exception) {
            logger.error("[PaymentService] getSmsCount error", exception.message)
            0
        }
    }

    suspend fun getSmsOmits(targetUserId: Long): List<Long> {
        // An invalid target gives an empty list rather than an error, the same as a user with no
        // omitted ids.
        if (targetUserId <= 0L) return emptyList()
        return try {
            val body = httpManager.post(
                url = "smsBuy/get/omits",
                body = mapOf("userId" to targetUserId),
                options = HttpRequestGuardOptions(guardClientRequest = true)
            )
            if (responseCode(body) == 200) {
                parseSmsOmitIds(body["data"])
            } else {
                emptyList()
            }
        } catch (exception: Exception) {
            logger.error("[PaymentService] getSmsOmits error", exception.message)
            emptyList()
        }
    }
}
