/*
 * Holds one filter selection: a filter type name paired with its chosen values.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

data class ScoreSelectedItem(val type: String, val value: List<String>)
