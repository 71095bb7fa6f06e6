/*
 * Holds one refund sale record as a mutable data class: identifiers, owner, amount, payee, line
 * items, image list, approval state and timestamps, with dates and status kept as plain strings
 * rather than parsed values.
 */
package cn.valrorio.book.pages.book.car.sale.components

/**
 * Every parameter has a default, so a record can be built with no arguments. In that case numbers
 * start at zero, strings and lists start empty, and nested objects are freshly constructed. Only
 * updated may be null. Equality and hashing cover all nineteen fields.
 */
data class RefundSale(var saleId: Long = 0,
                      var ownerId: String = "",
                      var owner: String = "",
                      var name: String = "",
                      var itemId: Long = 0,
                      var allMoney: RefundNameValue = RefundNameValue(),
                      var saleStatus: String = "",
                      var payee: RefundPayee = RefundPayee(),
                      var receiptDate: String = "",
                      var items: List<RefundSaleItem> = listOf(),
                      var remarks: String = "",
                      var imgList: List<String> = listOf(),
                      var refund: Long = 0L,
                      var refundId: Long = 0L,
                      var approval: RefundApproval = RefundApproval(),
                      var lastApproval: String = "",
                      var isOffChildItem: Boolean = false, // 是否关闭子项目 用于退货
                      var createTime: String = "",
                      var updated: RefundUpdatedInfo? = null)
