/*
 * Immutable pair of an integer tabType and its name string.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

data class SettingTabItem(val tabType: Int, val name: String)
