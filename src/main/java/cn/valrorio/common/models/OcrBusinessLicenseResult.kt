package cn.valrorio.common.models

/**
 * Every field defaults to empty text, so a field the recognition did not fill reads as empty
 * rather than null.
 */
data class OcrBusinessLicenseResult(
    var name:String="",//公司名
    var businessLicense:String="",//营业执照号
    var capital:String="",//资本
    var type:String="",//公司类型
    var establishDate:String="",//设立时间
    var validPeriod:String="",//经营有效期
    var registerNumber:String="",//注册号
    var legalPerson:String="",//法定代表人
    var companyName:String="",//公司名称
    var enterpriseName:String="",//企业名称
    var creditCode:String="",//信用代码
    var socialCreditCode:String="",//社会信用代码
    var unifiedSocialCreditCode:String="",//统一社会信用代码
)
