/*
 * Bundles a callback id, book and customer maps, and a validity flag defaulting to false.
 */
package cn.valrorio.book.pages.book.customer.customer_info

data class CustomerInfoRouteState(
    val callbackId: String = "",
    val book: Map<String, Any?> = mapOf(),
    val customer: Map<String, Any?> = mapOf(),
    val valid: Boolean = false
)
