/*
 * Holds one frozen copy of the invoice edit page's state, which EditPageStateCache stores under a
 * key; initialFapiao may be null.
 */
package cn.valrorio.book.pages.book.fapiao.edit

internal data class EditPageSnapshot(
    val inited: Boolean,
    val overviewAuth: Boolean,
    val pageTitle: String,
    val fapiao: EditFapiaoData,
    val initialFapiao: EditFapiaoData?,
    val book: EditBookInfo,
    val bill: EditBillInfo,
    val companys: List<EditCompanyInfo>,
    val companyCount: Int,
    val isEcar: Boolean,
    val makeTypes: List<FapiaoPickerOption>,
    val goodsIndex: Int,
    val scrollValue: Int
)
