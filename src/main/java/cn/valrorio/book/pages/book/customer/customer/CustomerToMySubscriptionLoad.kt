/*
 * Reads an optional forceReload flag, defaulting to false, then calls loadData(false,
 * forceReload).
 */
package cn.valrorio.book.pages.book.customer.customer

internal suspend fun CustomerSubscriptionContext.customerToMySubscriptionLoad(payload: Map<String, Any>) {
    val forceReload = asBoolean(payload["forceReload"], false)
    loadData(false, forceReload)
}
