package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.models.createCustomerListItem
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun onCustomerClick(removeLocally: Boolean, uiState: CustomerListUiState, logger: Logger, itemsState: MutableState<List<CustomerListItem>>, navigatorState: State<(String, Map<String, Any?>) -> Unit>, item: CustomerListItem) {
    // With removeLocally the overview permission check is skipped.
    if (!removeLocally && !checkOverviewAuth()) return
    if (!showConfirmAwait("确定接待此客户吗？")) return
    // Checked only after the confirm dialog, so an invalid id still prompts first.
    if (item.id <= 0L) {
        Uni.showFailToast("客户信息异常")
        return
    }
    Uni.showLoading("接待中...")
    try {
        @Suppress("UNCHECKED_CAST")
        val res = withContext(Dispatchers.IO) {
            httpManager.post(
                "customer/entertain/customer",
                mapOf("id" to item.id, "userId" to userService.user.userId)
            )
        } as Map<String, Any?>
        if (res.responseCode() == 200) {
            Uni.showSuccessToast("已接待")
            // Lets the success toast stay visible before the list changes or navigation happens.
            delay(1000)
            if (removeLocally) {
                removeLocalCustomer(itemsState, item.id)
            } else {
                afterCustomerEntertain(logger, itemsState, item.id)
                uiState.rememberSelectedCustomer(item.id)
                navigateFunction(navigatorState)(
                    "pages/book/customer/create/create",
                    mapOf("customer" to item.routePayload())
                )
            }
        } else {
            Uni.showFailToast(res.responseMsg("接待失败，请稍后再试"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logger.error("[CustomerCommon] entertain error", t.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}

private fun customerRecordFromEvent(event: Any?): Map<String, Any?> {
    val payload = event.asMap().orEmpty()
    // The nested "customer" map is preferred over "data"; when neither is a map the whole event
    // payload is treated as the record.
    return payload["customer"].asMap() ?: payload["data"].asMap() ?: payload
}

// Top-level ids of the event win over the ids inside the nested customer record.
private fun customerIdFromEvent(event: Any?): Long {
    val payload = event.asMap().orEmpty()
    val customer = customerRecordFromEvent(event)
    // Fallback order: top-level customerId, then top-level id, then the nested record's id, then
    // its customerId; a missing value yields the asLong default, which callers treat as invalid
    // when not positive.
    return payload["customerId"].asLong(payload["id"].asLong(customer["id"].asLong(customer["customerId"].asLong())))
}

private fun updateCustomerInCurrentList(uiState: CustomerListUiState, itemsState: MutableState<List<CustomerListItem>>, event: Any?, create: Boolean = false): Boolean {
    val customer = customerRecordFromEvent(event)
    val customerId = customerIdFromEvent(event)
    if (customerId <= 0L) return false
    val type = customer["type"].asString()
    val index = currentItems(itemsState).indexOfFirst { it.id == customerId }
    // Any type other than "common", including a missing type, means the customer no longer belongs
    // in this list, so it is dropped instead of updated.
    if (type != "common") {
        if (index >= 0) {
            setCurrentItems(itemsState, currentItems(itemsState).filterNot { it.id == customerId })
            uiState.cacheItems(currentItems(itemsState))
            return true
        }
        return false
    }
    // Unknown ids are ignored unless create is set, so update events cannot add rows.
    if (index < 0 && !create) return false
    val existing = currentItems(itemsState).getOrNull(index)
    // Fields from the event overlay the existing raw record, so partial events keep the fields
    // they omit.
    val nextItem = createCustomerListItem((existing?.raw ?: emptyMap()) + customer)
    // A newly created customer is placed at the front of the list; updates keep its position.
    val next = if (index < 0) listOf(nextItem) + currentItems(itemsState) else currentItems(itemsState).map { if (it.id == customerId) nextItem else it }
    setCurrentItems(itemsState, next)
    uiState.cacheItems(currentItems(itemsState))
    return true
}

private fun deleteCustomerInCurrentList(uiState: CustomerListUiState, itemsState: MutableState<List<CustomerListItem>>, event: Any?): Boolean {
    val customerId = customerIdFromEvent(event)
    if (customerId <= 0L || currentItems(itemsState).none { it.id == customerId }) return false
    setCurrentItems(itemsState, currentItems(itemsState).filterNot { it.id == customerId })
    uiState.cacheItems(currentItems(itemsState))
    return true
}
