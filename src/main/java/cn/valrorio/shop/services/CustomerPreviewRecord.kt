/*
 * One preview record with an id, a date and content; car is nullable and defaults to null, so
 * readers must check it.
 */
package cn.valrorio.shop.services

data class CustomerPreviewRecord(
    val id: Long = 0,
    val date: String = "",
    val content: String = "",
    val car: CustomerPreviewRecordCar? = null
)
