package cn.valrorio.book.pages.book.car.detection.details

/**
 * 状态记录数据模型：头像、昵称、状态和时间。
 */
internal data class DetectionDetailRecord(
    val portraitUrl: String = "",
    val nickname: String = "",
    val status: String = "",
    val date: String = ""
)
