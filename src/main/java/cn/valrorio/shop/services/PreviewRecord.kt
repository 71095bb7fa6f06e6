/*
 * Holds one record with two ids, strings that default to empty, and an optional car.
 */
package cn.valrorio.shop.services

data class PreviewRecord(
    val id: Long = 0,
    val tid: Long = 0,
    val nickname: String = "",
    val portraitUrl: String = "",
    val platform: String = "",
    val date: String = "",
    val content: String = "",
    val car: PreviewRecordCar? = null,
)
