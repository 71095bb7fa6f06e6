package cn.valrorio.finance.pages.bookset.manage.balance.balance.components.table_column

/**
 * 科目余额表项
 * 仅作为列表项渲染的数据模型。
 */
internal data class TableColumnBalanceItem(
    val id: Long = 0L,
    val typeId: Any? = 0L,
    val num: Any? = "",
    val name: String = "",
    val sjie: Any? = "",
    val sdai: Any? = "",
    val cjie: Any? = "",
    val cdai: Any? = "",
    val ejie: Any? = "",
    val edai: Any? = "",
)
