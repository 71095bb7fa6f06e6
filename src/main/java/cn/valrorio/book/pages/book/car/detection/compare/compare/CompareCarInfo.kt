/*
 * Holds three car text fields, each defaulting to an empty string.
 */
package cn.valrorio.book.pages.book.car.detection.compare.compare

data class CompareCarInfo(
    val chexingId: String = "",
    val pinpai: String = "",
    val chexi: String = ""
)
