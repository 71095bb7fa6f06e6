package cn.valrorio.payment.pages.payment.sms

import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.Logger
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.models.asMap
import java.math.BigDecimal

private val logger = Logger("PaymentSms")

// 统计当前用户作为业主的店铺数量；未登录或加载失败时返回 0
private suspend fun loadSmsOwnerShopCount(currentUserId: Long): Int {
    // Non-positive ids mean no logged-in user, so the shop list is not requested.
    if (currentUserId <= 0L) return 0
    return try {
        shopService.getShopList().count { it.owner.userId == currentUserId }
    } catch (e: Exception) {
        // Failures are logged and reported as zero shops.
        logger.error("[PaymentSms] loadSmsOwnerShopCount error", e.message)
        0
    }
}

// 充值目标用户：依次取顶层参数与嵌套 params 中第一个有效的正数
private fun resolveSmsTarget(params: Map<String, Any?>): Long = firstPositiveLong(
    params["target"],
    params["userId"],
    params["targetUserId"],
    params["uid"],
    params["params"].asMap()?.get("target"),
    params["params"].asMap()?.get("userId"),
)

// 充值目标店铺：依次取顶层参数与嵌套 params 中第一个有效的正数
private fun resolveSmsTargetId(params: Map<String, Any?>): Long = firstPositiveLong(
    params["targetId"],
    params["shopId"],
    params["storeId"],
    params["params"].asMap()?.get("targetId"),
    params["params"].asMap()?.get("shopId"),
)

// 返回第一个可解析为正数的值，均无效时返回 0
private fun firstPositiveLong(vararg values: Any?): Long {
    for (value in values) {
        val parsed = value.asLong()
        // Zero and negative results count as invalid, so a later candidate is tried; argument
        // order sets priority.
        if (parsed > 0L) return parsed
    }
    return 0L
}

private fun buildPaymentCallbackId(): String =
    "sms-payment-${System.currentTimeMillis()}-${(0..9999).random()}"

// 金额去掉多余的小数零；无法解析时原样返回去除空白后的文本
private fun formatSmsMoney(money: String): String {
    val trimmed = money.trim()
    val value = trimmed.toDoubleOrNull() ?: return trimmed
    val whole = value.toLong()
    // Whole amounts drop the fraction, so "10.00" gives "10".
    if (value == whole.toDouble()) return whole.toString()
    // Building from value.toString() keeps the short decimal text, so 12.50 becomes "12.5" rather
    // than a long binary expansion.
    return BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
}
