package cn.valrorio.common.models

/**
 * 报告的上传人
 */
data class ZhongyunchuangUploadPerson(
    var userId: Long = 0,
    var name: String = "",
    var portrait: String = "",
)
