package cn.valrorio.finance.pages.bookset.subjects.select

/**
 * 已经存在的配置信息
 */
data class SavedSettingItem(val id: Long, val name: String)
