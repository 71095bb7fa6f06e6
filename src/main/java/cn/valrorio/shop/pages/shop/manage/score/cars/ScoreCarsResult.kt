/*
 * Holds one query result; the defaults describe an empty final page with zero stock.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

internal data class ScoreCarsResult(
    val list: List<ScoreCarItem> = emptyList(),
    val condition: ScoreCondition = ScoreCondition(), // 打分条件
    val stockCount: Int = 0, // 在库车辆数
    val lastPage: Boolean = true
)
