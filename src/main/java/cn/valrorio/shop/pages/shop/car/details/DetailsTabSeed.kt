/*
 * Value-compared data class pairing a Long key with an Int index.
 */
package cn.valrorio.shop.pages.shop.car.details

data class DetailsTabSeed(val key: Long, val index: Int)
