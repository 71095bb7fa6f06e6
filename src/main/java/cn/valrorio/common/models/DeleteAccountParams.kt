package cn.valrorio.common.models

/**
 * 注销账户
 */
data class DeleteAccountParams (
    var userId: Long = 0, //员工id
    var code: String = "", //验证码
    var reason: String = "", //注销原因
)
