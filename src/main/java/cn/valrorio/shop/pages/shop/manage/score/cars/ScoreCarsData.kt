/*
 * Holds one loaded car list together with its scoring condition, page number and last-page flag.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

internal data class ScoreCarsData(
    val cars: List<ScoreCarItem>,
    val condition: ScoreCondition,
    val pageIndex: Int,
    val lastPage: Boolean
)
