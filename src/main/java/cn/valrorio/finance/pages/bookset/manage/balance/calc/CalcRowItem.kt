package cn.valrorio.finance.pages.bookset.manage.balance.calc

// 通用行项（标签+左值+右值），用于复用 UI
data class CalcRowItem(
    val label: String,
    val value: String,
    val balanceValue: String = "",
    val showDivider: Boolean = true
)
