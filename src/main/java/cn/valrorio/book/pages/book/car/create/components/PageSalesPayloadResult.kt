package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.common.models.BillDetailSimpleUser
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.SaleType

// 提取后的 payload 数据模型
internal data class PageSalesPayloadResult(
    val saleList: List<CommonSaleItem>,
    val saleDate: String? = null,
    val salePerson: BillDetailSimpleUser? = null,
    val saleType: SaleType? = null,
    val portrait: String? = null
)
