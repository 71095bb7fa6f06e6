/*
 * Holds one voucher and its list of VoucherJourData entries; the four flag fields accept any value
 * or null, and each defaults to false.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers.components.item

data class VoucherItemData(
    val id: Long = 0L,
    val date: String = "",
    val type: String = "",
    val num: String = "",
    val linkId: Any? = false,
    val isAppr: Any? = false,
    val waitAppr: Any? = false,
    val checkout: Any? = false,
    val jours: List<VoucherJourData> = emptyList(),
)
