package cn.valrorio.common.services

/**
 * 车况查询准确率：说明文字与数值。
 */
data class RateInfo(
    val content: String,
    val value: Double
)
