package cn.valrorio.common.models

/**
 * 报告检测信息
 */
data class ZhongyunchuangInfo(
    var uploadPerson: ZhongyunchuangUploadPerson = ZhongyunchuangUploadPerson(),
    var uploadDate: String = "",
    var number: String = "",
    var link : String = "",
    /**
     * 检测类型
     */
    var type: String = "",
    var organize: String = "",
    var client: String = "",
    var clientPhone: String = "",
    var stockOperation: String = "",
    var skylightType: String = "",
    var price: String = "",
    var remarks: String = ""
)
