/*
 * Collects the like entries for one phone; both fields default to empty.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.components

data class PrizeRecordLikeGroupItem(
    val phone: String = "",
    val likes: List<PrizeRecordLikeItem> = emptyList() // 点赞列表
)
