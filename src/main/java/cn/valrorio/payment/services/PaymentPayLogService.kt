/*
 * Builds payment-stage events as JSON strings for the current runtime user and uploads each one on
 * a background IO coroutine. record returns at once and never throws. Build errors, non-200
 * replies and upload exceptions are only logged as warnings. Passing the same trace id, for
 * example one from newTraceId, to successive record calls is what ties their events together.
 */
package cn.valrorio.payment.services

import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * 支付埋点日志服务：上传到 payment/add/payLog。
 */
class PaymentPayLogService private constructor() {
    private val logger = Logger("PaymentPayLogService")
    /**
     * With a SupervisorJob, one failed upload coroutine does not cancel the scope or later
     * uploads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Shared by all traces in the process, so eventId starts at 1 and rises by one for each event
     * built.
     */
    private val eventSequence = AtomicLong(0L)

    /**
     * Produces the prefix, the current epoch millis and the first 8 characters of a random UUID,
     * joined by hyphens.
     */
    fun newTraceId(prefix: String = "payment"): String {
        return "$prefix-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}"
    }

    fun record(traceId: String, stage: String, details: Map<String, Any?> = emptyMap()) {
        val userId = userService.runtimeUserId
        // Events are dropped silently when there is no positive user id or when either key field
        // is blank.
        if (userId <= 0L || traceId.isBlank() || stage.isBlank()) return
        // Only the JSON build is guarded here, while upload failures are handled inside the
        // coroutine.
        runCatching {
            JSONObject(
                linkedMapOf(
                    "traceId" to traceId,
                    "eventId" to eventSequence.incrementAndGet(),
                    "timestamp" to System.currentTimeMillis(),
                    "platform" to "Android",
                    "feature" to "carMaintain",
                    "stage" to stage,
                    "details" to JSONObject(details),
                )
            ).toString()
        }.onSuccess { content ->
            scope.launch {
                try {
                    val result: Map<String, Any?> = httpManager.post(
                        "payment/add/payLog",
                        mapOf(
                            "userId" to userId,
                            "content" to content,
                        )
                    )
                    // The status value is read from "code", falling back to "status" and then to
                    // 0, so a reply with neither key counts as a failure.
                    val code = asInt(result["code"], asInt(result["status"]))
                    if (code != 200) {
                        logger.warn("[PayLog] upload failed stage=$stage code=$code", result["msg"]?.toString())
                    }
                } catch (e: Exception) {
                    logger.warn("[PayLog] upload exception stage=$stage", e.message)
                }
            }
        }.onFailure { e ->
            logger.warn("[PayLog] build content failed stage=$stage", e.message)
        }
    }

    companion object {
        @Volatile
        private var instance: PaymentPayLogService? = null

        fun getInstance(): PaymentPayLogService = instance ?: synchronized(this) {
            instance ?: PaymentPayLogService().also { instance = it }
        }
    }
}
