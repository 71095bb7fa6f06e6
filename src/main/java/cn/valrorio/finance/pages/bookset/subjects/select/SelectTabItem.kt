package cn.valrorio.finance.pages.bookset.subjects.select

/** 选择页的 Tab 项 */
data class SelectTabItem(
    val tabType: Int,
    val name: String,
)
