/*
 * Holds one prize record, its result entries and its likes grouped by phone; every field has a
 * default value.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.components

data class PrizeRecordData(
    val id: Long = 0,
    val prizeType: Int = 1,
    val status: Int = 0,
    val num: String = "",
    val likeCount: Int = 0,
    val recordList: List<PrizeRecordResultItem> = emptyList(),
    val likeList: List<PrizeRecordLikeGroupItem> = emptyList()
)
