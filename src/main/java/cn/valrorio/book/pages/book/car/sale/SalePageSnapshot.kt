/*
 * Holds the whole state of a sale page in one immutable value: ids, permission flags, the sale
 * being edited, images, approval history, payment accounts and scroll offset.
 */
package cn.valrorio.book.pages.book.car.sale

import cn.valrorio.book.pages.book.car.sale.components.SaleImageItem
import cn.valrorio.book.services.BookCustomItem
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.SaleType

/**
 * Every property has a default, so SalePageSnapshot() is a new, editable, unloaded sale with zero
 * ids, activeAmountIndex -1, sale type "全款销售" and last pay type "其他". As a data class, equals
 * compares all 26 properties and copy replaces only the ones it is given.
 */
internal data class SalePageSnapshot(
    val billId: Long = 0,
    val bookId: Long = 0,
    val title: String = "",
    val isAdd: Boolean = true,
    val canModifyInfo: Boolean = true,
    val canDelSale: Boolean = true,
    val isUpt: Boolean = false,
    val isLoaded: Boolean = false,
    val activeAmountIndex: Int = -1,
    val currentSale: CommonSaleItem = CommonSaleItem(),
    val imgList: List<SaleImageItem> = emptyList(),
    val flowRecords: List<ApprTimelineFlow> = emptyList(),
    val approvalRecords: List<SaleApprovalRecord> = emptyList(),
    val refundSaleCache: CommonSaleItem? = null,
    val billSaleList: List<CommonSaleItem> = emptyList(),
    val saleDate: String = "",
    val salePerson: BillItemPerson = BillItemPerson(),
    val salePersonPortrait: String = "",
    val saleType: SaleType = SaleType(type = "全款销售"),
    val payTypeItems: List<SalePayAccountItem> = emptyList(),
    val lastPayType: String = "其他",
    val showBalance: Boolean = true,
    val defaultBooksetName: String = "",
    val defaultBooksetId: Long = 0,
    val customSaleItems: List<BookCustomItem> = emptyList(),
    val scrollOffset: Int = 0,
)
