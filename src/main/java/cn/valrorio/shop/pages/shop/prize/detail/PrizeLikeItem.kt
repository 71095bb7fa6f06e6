/*
 * One like entry: a phone and its time, both kept as strings that default to empty.
 */
package cn.valrorio.shop.pages.shop.prize.detail

data class PrizeLikeItem(val phone: String = "", val time: String = "")
