/*
 * Carries one enterprise verification application for a user, with registration data, legal person
 * ID images, status and failure reason, and passes userId up to UserIdRequest.
 */
package cn.valrorio.common.models

/**
 * Every field has a default, so an empty instance can be built; only renew is nullable, so it can
 * stay unset.
 */
data class CorpApplyRequest (
    override var userId : Long = 0,
    var free:Boolean = false,
    var renew:Boolean? =null,
    var id: Long = 0,
    var status: Int = 0, // 默认状态为 0
    var businessLicense: String = "", // 营业执照
    var name: String = "", // 企业名称
    var registerNumber: String = "", // 企业注册号
    var type: String = "", // 企业类型
    var establishDate: String = "", // 成立日期
    var validPeriod: String = "", // 营业期限
    var capital: String = "", // 注册资金
    var legalPersonIdcardZm: String = "", // 法人身份证正面
    var legalPersonIdcardFm: String = "", // 法人身份证反面
    var legalPersonAuth: Int = 0, // 法人认证
    var legalPerson: String = "", // 法人姓名
    var shop: String = "", // 宝贝链接
    var reason: String = "", // 失败原因
    var endTime: String = ""
): UserIdRequest(userId)
