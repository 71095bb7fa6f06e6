/*
 * Immutable voucher record that keeps its header fields beside its list of VoucherJour lines and
 * its maker.
 */
package cn.valrorio.finance.pages.bookset.voucher

/**
 * Every property has a default, so VoucherInfo() yields num 1 and empty lists.
 */
data class VoucherInfo(
    val id: Long = 0L,
    val type: String = "记",
    val num: Long = 1L,
    val date: String = "",
    val files: List<String> = emptyList(),
    val count: Long = 0L,
    val summary: String = "",
    val jours: List<VoucherJour> = emptyList(),
    val isAppr: Boolean = false,
    val isCheckout: Boolean = false,
    val total: String = "",
    val jie: String = "",
    val dai: String = "",
    val maker: VoucherCreator = VoucherCreator(),
    val linkId: Long = 0L,
    val combines: String = ""
)
