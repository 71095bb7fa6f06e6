/*
 * Shares the BookBillItemService singleton; asText maps null to an empty string and other values
 * to text.
 */
package cn.valrorio.common.services

val bookBillItemService: BookBillItemService = BookBillItemService.getInstance()
@JvmName("getBookBillItemServiceCall") fun getBookBillItemService() = bookBillItemService

internal fun Any?.asText(): String = when (this) {
    null -> ""
    is String -> this
    else -> toString()
}
