package cn.valrorio.shop.pages.shop.manage.corp_license

/**
 * 商户的营业执照信息
 */
data class CorpLicenseInfo(
    val corpLicense: String = ""
)
