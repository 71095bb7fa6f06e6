/*
 * Holds a single phone string, empty by default, so it can be built without arguments.
 */
package cn.valrorio.shop.pages.shop.prize.detail

data class PrizePhoneItem(val phone: String = "")
