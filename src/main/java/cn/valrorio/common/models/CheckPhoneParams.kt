package cn.valrorio.common.models

/**
 * 校验手机号参数
 */
data class CheckPhoneParams(
        var phone: String = ""
)
