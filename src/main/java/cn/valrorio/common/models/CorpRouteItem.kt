/*
 * Holds one company record whose properties are all mutable, typed Any? and default to null, so an
 * instance can start empty and be filled in field by field.
 */
package cn.valrorio.common.models

/**
 * Being a data class, equality, hashCode and copy cover every listed property, and null values
 * count in comparisons like any other value.
 */
data class CorpRouteItem(
    var id:Any? = null,
    var status:Any? = null,
    var businessLicense:Any? = null,
    var name:Any? = null,
    var registerNumber: Any? = null,
    var type: Any? = null,//企业类型
    var establishDate: Any? = null,
    var validPeriod: Any? = null,
    var capital: Any? = null,

    var legalPersonIdcardZm:Any? = null,//法定代表人身份证正面
    var legalPersonIdcardFm:Any? = null,//法定代表人身份证反面
    var legalPersonAuth:Any? = null,
    var legalPerson:Any? = null,
    var shop:Any? = null,
    var reason: Any? = null,
    var endTime: Any? = null,
    var phone: Any? = null,
    var userId: Any? = null

)
