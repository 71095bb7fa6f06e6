/*
 * One prize record pairing a phone with pname and time, all strings that default to empty.
 */
package cn.valrorio.shop.pages.shop.prize.detail

data class PrizeRecordItem(val phone: String = "", val pname: String = "", val time: String = "")
