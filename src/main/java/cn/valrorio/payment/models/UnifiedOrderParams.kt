/*
 * Builds the request body for a maintenance-package order.
 */
package cn.valrorio.payment.models

/**
 * The body of a maintenance-package order.
 */
data class UnifiedOrderParams(
    val userId: Long = 0L,
    val bookId: Long = 0L,
    val productId: String = "",
    val money: String = "",
    val version: String = "V2"
) {
    /**
     * money is sent under the key "price", and version is "V2" unless the caller gives another.
     */
    fun toRequestMap(): Map<String, Any> = linkedMapOf(
        "userId" to userId,
        "bookId" to bookId,
        "productId" to productId,
        "price" to money,
        "version" to version
    )
}
