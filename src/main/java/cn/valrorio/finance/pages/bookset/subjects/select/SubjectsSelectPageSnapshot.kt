package cn.valrorio.finance.pages.bookset.subjects.select

/**
 * 科目选择页快照。
 *
 * 用于跨路由返回时恢复当前页的搜索、借贷过滤和页签状态。
 */
internal data class SubjectsSelectPageSnapshot(
    val jie: String,
    val jieName: String,
    val dai: String,
    val daiName: String,
    val keyword: String,
    val currentTabType: Int,
)
