/*
 * A private copy of MarketServiceButton, visible only in this file, holding a name and an icon
 * string.
 */
package cn.valrorio.shop.pages.home.components

private data class ServiceButton(val name: String, val icon: String)
