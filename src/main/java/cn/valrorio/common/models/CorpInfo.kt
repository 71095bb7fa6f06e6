package cn.valrorio.common.models

/**
 * 企业信息
 */
data class CorpInfo(
        var id: Long = 0L,
        var status: Int = 0,
        var businessLicense: String = "",
        var name: String = "",
        var registerNumber: String = "",
        var type: String = "",
        var establishDate: String = "",
        var validPeriod: String = "",
        var capital: String = "",
        var legalPersonIdcardZm: String = "",
        var legalPersonIdcardFm: String = "",
        var legalPersonAuth:Int = 0,
        var legalPerson: String = "",
        var shop: String = "",
        var reason: String = "",
        var endTime: String = ""
)
