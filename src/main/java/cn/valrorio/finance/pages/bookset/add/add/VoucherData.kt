/*
 * Immutable voucher state whose defaults describe a new blank voucher; edits produce new instances
 * through copy().
 */
package cn.valrorio.finance.pages.bookset.add.add

/**
 * Each construction re-runs todayText(), createJourDefault(true) and createJourDefault(false)
 * whenever date or jours are omitted.
 */
data class VoucherData(
    val id: Long = 0L,
    val type: String = "记",
    val num: Long = 1L,
    val date: String = todayText(),
    val files: List<VoucherFileItem> = emptyList(),
    val count: String = "",
    val summary: String = "",
    val jours: List<AddVoucherJour> = listOf(createJourDefault(true), createJourDefault(false)),
    val isAppr: Boolean = false,
    val isCheckout: Boolean = false,
    val total: String = "",
    val jie: String = "",
    val dai: String = "",
    val maker: VoucherMaker = VoucherMaker(),
    val linkId: Long = 0L,
    val combines: String = ""
)
