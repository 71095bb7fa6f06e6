/*
 * One like entry, a phone and a time, both strings defaulting to empty.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.components

data class PrizeRecordLikeItem(
    val phone: String = "",
    val time: String = "",
)
