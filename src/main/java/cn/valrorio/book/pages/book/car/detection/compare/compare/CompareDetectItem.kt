/*
 * Holds one detection item's text fields, its image list and its video.
 */
package cn.valrorio.book.pages.book.car.detection.compare.compare

data class CompareDetectItem(
    val name: String = "",
    val status: String = "",
    val remarks: String = "",
    val imgList: List<String> = emptyList(),
    val videoUrl: String = ""
)
