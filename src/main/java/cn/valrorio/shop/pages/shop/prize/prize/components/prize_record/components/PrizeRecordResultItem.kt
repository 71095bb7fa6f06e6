/*
 * One result entry pairing a phone, pname and time, all strings defaulting to empty.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.components

data class PrizeRecordResultItem(
    val phone: String = "",
    val pname: String = "",
    val time: String = ""
)
