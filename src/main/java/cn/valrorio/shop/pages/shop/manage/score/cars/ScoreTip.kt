/*
 * Holds reason and tip text; showTip defaults false, so a default tip is hidden.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

data class ScoreTip(val reason: String = "", val tip: String = "", val showTip: Boolean = false)
