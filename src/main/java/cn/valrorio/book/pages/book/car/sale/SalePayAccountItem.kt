package cn.valrorio.book.pages.book.car.sale

/**
 * Defaults give an empty name, id 0 and zero balance when fields are omitted.
 */
data class SalePayAccountItem(
    /** 账户显示名称。 */
    val itemName: String = "",
    /** 账户 ID。 */
    val id: Long = 0L,
    /** 账户余额。 */
    val balance: Double = 0.0
)
