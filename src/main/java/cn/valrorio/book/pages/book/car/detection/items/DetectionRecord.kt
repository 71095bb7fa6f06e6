/*
 * Plain value holder for one detection record; every field defaults to empty.
 */
package cn.valrorio.book.pages.book.car.detection.items

data class DetectionRecord(
    val portraitUrl: String = "",
    val nickname: String = "",
    val status: String = "",
    val date: String = ""
)
