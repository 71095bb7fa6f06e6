package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

/**
 * 收款账户项数据类
 * 每个结算账户包含：ID、名称、余额、是否有余额等信息
 *
 * @param id 结算账户ID
 * @param itemName 结算账户名称
 * @param balance 当前余额
 * @param hasBalance 是否有余额数据
 */
internal data class AutobookSalePayTypeItem(
    val id: Long = 0,
    val itemName: String = "",
    val balance: Double = 0.0,
    val hasBalance: Boolean = false
)
