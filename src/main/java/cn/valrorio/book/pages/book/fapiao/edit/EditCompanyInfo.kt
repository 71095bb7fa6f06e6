/*
 * Holds company details for the invoice edit flow, defaulting to 0 or empty strings, and flattens
 * them into a map.
 */
package cn.valrorio.book.pages.book.fapiao.edit

/**
 * 编辑开票 - 公司信息 强类型模型（可扩展为动态 Map）
 */
internal data class EditCompanyInfo(
    val id: Long = 0,
    val sName: String = "",
    val sCode: String = "",
    val sTaxno: String = "",
    val sAddress: String = "",
    val sAccount: String = "",
    val sPhone: String = "",
    val raw: Map<String, Any> = emptyMap()
) {
    /**
     * Non-empty raw is returned as-is; otherwise seven entries keyed by property names.
     */
    fun toRouteMap(): Map<String, Any> = if (raw.isNotEmpty()) raw else mapOf(
        "id" to id,
        "sName" to sName,
        "sCode" to sCode,
        "sTaxno" to sTaxno,
        "sAddress" to sAddress,
        "sAccount" to sAccount,
        "sPhone" to sPhone
    )
}
