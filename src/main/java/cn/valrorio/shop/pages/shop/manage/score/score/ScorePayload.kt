package cn.valrorio.shop.pages.shop.manage.score.score

/**
 * The three lists fill the page's todays, cars and shops fields, the score its score.
 */
data class ScorePayload(
    val todays: List<ScoreItemModel>,
    val cars: List<ScoreItemModel>,
    val shops: List<ScoreItemModel>,
    val score: Double = 0.0
)
