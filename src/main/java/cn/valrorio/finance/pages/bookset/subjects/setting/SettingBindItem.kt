package cn.valrorio.finance.pages.bookset.subjects.setting

/**
 * 科目设置中的单条绑定项：项目及其借方、贷方科目。
 */
internal data class SettingBindItem(
    val item: String = "",
    val jie: String = "",
    val dai: String = "",
)
