/*
 * Pairs a service button's display name with an icon string.
 */
package cn.valrorio.shop.pages.home.components

data class MarketServiceButton(val name: String, val icon: String)
