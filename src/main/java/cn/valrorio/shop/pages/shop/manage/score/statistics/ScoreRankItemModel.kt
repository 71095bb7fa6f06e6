/*
 * One user's ranking row: identity, portrait URL, and shop and car share counts.
 */
package cn.valrorio.shop.pages.shop.manage.score.statistics

data class ScoreRankItemModel(
    val userId: Long = 0,
    val nickname: String = "",
    val portraitUrl: String = "",
    val shareShop: Int = 0,
    val shareCar: Int = 0
)
