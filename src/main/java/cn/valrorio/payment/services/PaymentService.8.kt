package cn.valrorio.payment.services

import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.HttpRequestGuardOptions
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.ContractItem
import cn.valrorio.payment.models.ContractOmitSetting
import cn.valrorio.payment.models.ContractSettingsSaveResult
import cn.valrorio.payment.models.InfoInvoiceInfo
import cn.valrorio.payment.models.InvoiceApplyInfoResult
import cn.valrorio.payment.models.InvoiceAuthItem
import cn.valrorio.payment.models.asInt
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asMapList
import cn.valrorio.payment.models.asText

/**
 * 发票/合同/续费页面接口数据映射
 */
class PaymentService {
    private val logger = Logger("PaymentService")

    /**
     * 统一发票仅续费开单
     */
    suspend fun unifiedInvoiceRenewOrder(item: InvoiceAuthItem, invoiceOrderId: Long, targetUserId: Long): CashierOrderInfo? {
        val user = getUserService()
        val uid = user.runtimeUserId
        // A non-positive targetUserId means "act for the signed-in user", so the order is placed
        // for uid itself.
        val target = if (targetUserId > 0) targetUserId else uid
        // Only uid and pid are checked. A zero or negative target falls back to uid above and
        // never blocks the order.
        if (uid <= 0 || item.pid.isBlank()) return null
        try {
            val params = mapOf(
                "userId" to uid,
                "target" to target,
                "orderId" to invoiceOrderId,
                "productId" to item.pid,
                "price" to item.money,
                "version" to "V2",
            )
            val res = getHttpManager().post("invoiceBuy/unified/order", params)
            if (responseCode(res) == 200) {
                // A 200 response without a map in "data" yields null, the same as a failed
                // request, so callers cannot tell the two apart.
                val data = asMap(res["data"]) ?: return null
                return CashierOrderInfo(data, item.pid)
            }
            return null
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedInvoiceRenewOrder error", e.message)
            return null
        }
    }

    /**
     * 申请开票信息提交
     */
    suspend fun applyInvoiceInfo(info: InfoInvoiceInfo): InvoiceApplyInfoResult {
        val user = getUserService()
        val uid = user.runtimeUserId
        if (uid <= 0) return InvoiceApplyInfoResult(false, "用户信息异常")
        try {
            val res = getHttpManager().post("invoiceBuy/apply/info", info.toApplyMap(uid))
            val code = responseCode(res)
            // The server "msg" is shown only on failure. A success always carries an empty
            // message.
            return InvoiceApplyInfoResult(code == 200, if (code == 200) "" else asText(res["msg"], "提交失败"))
        } catch (e: Exception) {
            logger.error("[PaymentService] applyInvoiceInfo error", e.message)
            return InvoiceApplyInfoResult(false, "网络异常，请稍后再试")
        }
    }

    /**
     * 获取合同项列表
     */
    suspend fun getContractItems(): List<ContractItem> {
        // This reads user.userId and checks only for zero, while the other calls use runtimeUserId
        // or a caller-supplied id with a <= 0 check.
        val uid = getUserService().user.userId
        if (uid == 0L) return emptyList()
        return try {
            val res = getHttpManager().post("contractBuy/get/items", mapOf("userId" to uid))
            // The response code is not checked here. Any reply whose "data" parses as a list of
            // maps is accepted.
            asMapList(res["data"]).map { ContractItem(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * 获取合同条数
     */
    suspend fun getContractCount(targetUserId: Long, targetId: Long): Int {
        if (targetUserId <= 0) return 0
        return try {
            val res = getHttpManager().post(
                "contract/get/contractCount",
                mapOf("userId" to targetUserId, "bookId" to targetId),
                HttpRequestGuardOptions(disableQuiet = true),
            )
            if (responseCode(res) == 200) res["data"].asInt() else 0
        } catch (e: Exception) {
            logger.error("[PaymentService] getContractCount error", e.message)
            0
        }
    }

    /**
     * 加载合同省略设置。
     */
    suspend fun getContractOmitSettings(targetUserId: Long): List<ContractOmitSetting> {
        if (targetUserId <= 0) return emptyList()
        return try {
            val res = getHttpManager().post(
                "contract/get/settings",
                mapOf("userId" to targetUserId),
                HttpRequestGuardOptions(disableQuiet = true),
            )
            // This return exits the whole function from inside the try expression, so the catch
            // does not apply to it.
            if (responseCode(res) != 200) return emptyList()
            asMapList(res["data"]).map { ContractOmitSetting(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getContractOmitSettings error", e.message)
            emptyList()
        }
    }

    /**
     * 保存合同省略设置。
     */
    suspend fun saveContractOmitSettings(targetUserId: Long, settings: List<ContractOmitSetting>): ContractSettingsSaveResult {
        if (targetUserId <= 0) return ContractSettingsSaveResult(false, "页面参数错误")
        return try {
            val res = getHttpManager().post(
                "contract/set/settings",
                mapOf(
                    "userId" to targetUserId,
                    "omits" to settings.map { it.toRequestMap() },
                ),
            )
            val code = responseCode(res)
            ContractSettingsSaveResult(code == 200, if (code == 200) "" else asText(res["msg"], "操作失败"))
        } catch (e: Exception) {
            logger.error("[PaymentService] saveContractOmitSettings error", e.message)
            ContractSettingsSaveResult(false, "网络异常，请稍后再试")
        }
    }

}
