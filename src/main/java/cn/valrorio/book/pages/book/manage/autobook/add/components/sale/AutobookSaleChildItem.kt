package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

/**
 * 销售登记子项
 */
data class AutobookSaleChildItem(
  var itemId: Long = 0L,
  var money: AutobookSaleMoney = AutobookSaleMoney(),
  var remainder: AutobookSaleMoney = AutobookSaleMoney(),
  var serviceCharge: AutobookSaleMoney = AutobookSaleMoney(),
  var payType: String = "其他",
  var payTypeId: Long = 0L,
  var saleStatus: String = "",
  var payee: AutobookSalePerson = AutobookSalePerson(),
  var receiptDate: String = "",
  var approval: AutobookSaleApproval = AutobookSaleApproval(),
  var voucher: AutobookSaleVoucher = AutobookSaleVoucher()
)
