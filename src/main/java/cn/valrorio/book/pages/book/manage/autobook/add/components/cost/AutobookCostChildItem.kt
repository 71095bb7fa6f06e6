/*
 * Holds one child entry of a cost record in mutable fields: money, remainder, payment details,
 * payer, date, approval and voucher, each defaulting to a freshly constructed value.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

/**
 * All fields are var, so equals and hashCode change after mutation.
 */
data class AutobookCostChildItem(
    var itemId: Long = 0L,
    var money: AutobookCostMoney = AutobookCostMoney(),
    var remainder: AutobookCostMoney = AutobookCostMoney(),
    var payType: String = "其他",
    var payTypeId: Long = 0L,
    var payStatus: String = "",
    var payer: AutobookCostPerson = AutobookCostPerson(),
    var payDate: String = "",
    var approval: AutobookCostApproval = AutobookCostApproval(),
    var voucher: AutobookCostVoucher = AutobookCostVoucher()
)
