/*
 * Pairs a ranking list with an error message; both default to empty.
 */
package cn.valrorio.shop.pages.shop.manage.score.statistics

data class RankListResult(
    val list: List<ScoreRankItemModel> = emptyList(),
    val errorMessage: String = ""
)
