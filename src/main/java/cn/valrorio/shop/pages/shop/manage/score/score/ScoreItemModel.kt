/*
 * Holds one score row: a name, a score that defaults to zero and an optional tip.
 */
package cn.valrorio.shop.pages.shop.manage.score.score

data class ScoreItemModel(
    val name: String,
    val score: Double = 0.0,
    val tip: String = ""
)
