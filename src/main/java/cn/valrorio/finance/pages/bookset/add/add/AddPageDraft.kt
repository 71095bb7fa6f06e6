/*
 * Holds one immutable snapshot of the add page's fields, which AddPageDraftCache stores and later
 * hands back whole.
 */
package cn.valrorio.finance.pages.bookset.add.add

internal data class AddPageDraft(
    val title: String,
    val bsId: Long,
    val tmpId: Long,
    val combines: String,
    val selectedIndex: Int,
    val voucher: VoucherData,
    val bills: List<AddVoucherBill>,
    val hideAdd: Boolean,
    val sdate: String,
    val edate: String,
)
