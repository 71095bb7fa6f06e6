package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 检查是否有总览账本访问权限
 * @return true 表示有权限（在非总览账本中），false 表示无权限（在总览账本中）
 */
private suspend fun checkOverviewAuth(): Boolean {
    // 查询失败时按有权限处理
    val hasAuth = try {
        withContext(Dispatchers.IO) {
            bookService.overviewAuth()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch so a cancelled caller stops here
        // instead of being treated as "has permission".
        throw e
    } catch (e: Throwable) {
        // Any other failure of the auth query counts as permitted, so a network error never blocks
        // editing.
        true
    }

    // A false result shows the tip and waits for it to be dismissed before returning false.
    if (!hasAuth) {
        showTipAwait("\u603b\u89c8\u8d26\u672c\u4ec5\u53ef\u67e5\u770b\u4fe1\u606f\uff01\u5982\u9700\u4fee\u6539/\u5220\u9664/\u65b0\u589e\u4fe1\u606f\u8bf7\u5207\u6362\u5230\u5bf9\u5e94\u7684\u8d26\u672c\u91cc\u64cd\u4f5c\u3002")
        return false
    }
    return true
}

/** 接待后的共同逻辑：标记已读 → 派发事件/刷新 → 切到我的客户 → 本地乐观移除 */
private suspend fun afterCustomerEntertain(
    logger: Logger,
    state: MutableState<List<CustomerListItem>>,
    customerId: Long
) {
    // 标记该客户已读（清零未读）；已读接口失败不阻塞后续
    try {
        withContext(Dispatchers.IO) {
            httpManager.post(
                "customer/read/customer",
                mapOf(
                    "id" to customerId
                )
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not swallowed by the warn-and-continue branch below.
        throw e
    } catch (e: Throwable) {
        logger.warn("[CustomerCommon] mark read failed", e.message ?: "")
    }
    // 刷新未读计数 + 客户列表
    EventUtil.fire("customer.customerUnreadCount", emptyMap())
    EventUtil.fire("loadCustomerData", mapOf("forceReload" to true))
    // 延迟后切到"我的客户"
    delay(200)
    // Fired after the 200 ms delay so the reload requested above gets a head start before the tab
    // switch.
    EventUtil.fire("customer-toMyCustomer", mapOf("forceReload" to true))
    // 本地乐观移除
    removeLocalCustomer(state, customerId)
}
