/*
 * Mutable holder that pairs a title string with a data string; both can be reassigned.
 */
package cn.valrorio.common.models

data class UcenterSettingGesturePageParams(var title: String = "", var data: String = "")
