/*
 * Immutable internal voucher record; every field has a default.
 */
package cn.valrorio.finance.pages.bookset.template

/**
 * count and the three totals are held as strings, with count defaulting to 0.
 */
internal data class TemplateVoucher(
    val type: String = "",
    val files: List<Map<String, Any?>> = emptyList(),
    val count: String = "0",
    val summary: String = "",
    val jours: List<TemplateVoucherJour> = emptyList(),
    val total: String = "", val jie: String = "", val dai: String = ""
)
