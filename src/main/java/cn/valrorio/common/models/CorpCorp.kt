/*
 * Holds a company's certification record as mutable fields: license data, legal person's ID card
 * front and back, face-auth and approval status, refusal reason, expiry time, phone and user id.
 */
package cn.valrorio.common.models

/**
 * Every field defaults to zero or empty, so CorpCorp() builds a blank record, as the auth route
 * parameters do for their default corp.
 */
data class CorpCorp(
    var id: Long = 0,                       //id
    var status: Int = 0,                    //电子认证审批状态
    var businessLicense: String = "",       //营业执照
    var name: String = "",                  //公司名称
    var registerNumber: String = "",        //营业执照注册号
    var type: String = "",                  //企业类型
    var establishDate: String = "",         //企业成立日期
    var validPeriod: String = "",           //营业期限
    var capital: String = "",               //注册资本
    var legalPersonIdcardZm: String = "",   //法人身份证-正面
    var legalPersonIdcardFm: String = "",   //法人身份证-反面
    var legalPersonAuth: Int = 0,           //法人人脸认证状态
    var legalPerson: String = "",           //法人姓名
    var shop: String = "",                  //所属门店
    var reason: String = "",                //拒绝理由
    var endTime: String = "",               //到期时间
    var phone: String = "",
    var userId: Long = 0,
)
