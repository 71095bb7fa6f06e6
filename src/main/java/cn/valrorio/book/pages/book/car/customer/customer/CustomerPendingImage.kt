/*
 * Immutable record of an upload's id, key, source, progress and failure flag.
 */
package cn.valrorio.book.pages.book.car.customer.customer

internal data class CustomerPendingImage(
    val uploadId: String,
    val key: String,
    val source: String,
    val progress: Int = 0,
    val failed: Boolean = false
)
