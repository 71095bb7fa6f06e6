package cn.valrorio.book.pages.home.components

// 账单项选中结果
internal data class DailySelectedItem(
    val type: String,
    val value: Any?
)
