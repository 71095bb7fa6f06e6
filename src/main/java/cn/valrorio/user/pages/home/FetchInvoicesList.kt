/*
 * Fetches a list of key-value maps for this user from invoiceBuy/getInvoices.
 */
package cn.valrorio.user.pages.home

internal suspend fun fetchInvoicesList(userId: Long): List<Map<String, Any?>> {
    return fetchListValue(
        path = "invoiceBuy/getInvoices",
        params = mapOf("userId" to userId),
    )
}
